/*
 * Stand-in for the Open API server of the bundled social SDK, not rebuilt here: each call works on
 * this server's own state, loaded from stubs/server/openapi.properties (friends, the invite quota,
 * invited flags, avatars, weibo flags), and answers in the JSON the SDK's handlers read.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class OpenApiServer implements HttpHandler
{
	private static class Friend
	{
		String name;
		String avatar;
		boolean invited;
	}

	private final File avatarDir;
	private final Properties data = new Properties();
	private final Map<String, Friend> friends = new LinkedHashMap<String, Friend>();
	private int inviteQuota;
	/** What was shared, texts and pictures, and the reports, in the order they came. */
	public final List<Map<String, String>> shared = new ArrayList<Map<String, String>>();
	public final List<String> reports = new ArrayList<String>();

	public OpenApiServer(File dataFile) throws IOException
	{
		avatarDir = new File(dataFile.getParentFile(), "avatar");
		Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8);
		try
		{
			data.load(reader);
		}
		finally
		{
			reader.close();
		}
		inviteQuota = Integer.parseInt(data.getProperty("invite.quota"));
		for (String id : data.getProperty("friends").split(","))
		{
			Friend f = new Friend();
			f.name = data.getProperty("friend." + id + ".name");
			f.avatar = data.getProperty("friend." + id + ".avatar");
			f.invited = "1".equals(data.getProperty("friend." + id + ".invited"));
			friends.put(id, f);
		}
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String call = exchange.getRequestURI().getPath().substring("/openapi/".length());
		if (call.startsWith("avatar/"))
		{
			Friend f = friends.get(call.substring("avatar/".length()));
			GameServer.serveFile(exchange, avatarDir, f == null ? "" : f.avatar);
			return;
		}
		Map<String, String> params = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
		String json;
		synchronized (this)
		{
			json = answer(call, params, host);
		}
		if (json == null)
			GameServer.reply(exchange, 404, null, null);
		else
			GameServer.reply(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private String answer(String call, Map<String, String> params, String host)
	{
		StringBuilder entries = new StringBuilder();
		if (call.equals("get_friends"))
		{
			for (Map.Entry<String, Friend> e : friends.entrySet())
				entry(entries, "\"id\":" + quote(e.getKey()) + ",\"displayName\":" + quote(hex(e.getValue().name))
						+ ",\"invitated\":" + quote(e.getValue().invited ? "1" : "0"));
			return "{\"ret\":0,\"count\":" + inviteQuota + ",\"entry\":[" + entries + "]}";
		}
		if (call.equals("get_friends_avatar"))
		{
			for (String id : params.get("fopenids").split(","))
				if (friends.containsKey(id))
					entry(entries, "\"id\":" + quote(id) + ",\"thumbnailUrl\":" + quote(host + "/openapi/avatar/" + id));
			return "{\"ret\":0,\"entry\":[" + entries + "]}";
		}
		if (call.equals("invite_friends"))
		{
			// each friend not invited yet uses up one invite, while the quota lasts
			for (String id : params.get("fopenids").split(","))
			{
				Friend f = friends.get(id);
				if (f == null || f.invited || inviteQuota <= 0)
					continue;
				f.invited = true;
				inviteQuota--;
				entry(entries, "\"id\":" + quote(id) + ",\"invitated\":\"1\"");
			}
			if (entries.length() == 0)
				return "{\"ret\":1,\"msg\":\"nobody to invite\",\"count\":" + inviteQuota + "}";
			return "{\"ret\":0,\"count\":" + inviteQuota + ",\"entry\":[" + entries + "]}";
		}
		if (call.equals("get_weibo_flag"))
			return "{\"ret\":0,\"flag\":" + data.getProperty("weibo.flag." + params.get("openid"), data.getProperty("weibo.flag")) + "}";
		if (call.equals("weibo_share") || call.equals("share_pic"))
		{
			params.put("call", call);
			shared.add(params);
			return "{\"ret\":0}";
		}
		if (call.equals("get_new_token"))
		{
			String token = UUID.randomUUID().toString().replace("-", "");
			return "{\"ret\":0,\"openid\":" + quote(params.get("openid")) + ",\"access_token\":" + quote(token) + "}";
		}
		if (call.equals("report"))
		{
			reports.add(params.get("type") + ":" + params.get("info"));
			System.out.println("[open api] report " + params.get("type") + " " + params.get("info"));
			return "{\"ret\":0}";
		}
		if (call.equals("logout"))
			return "{\"ret\":0}";
		return null;
	}

	private static void entry(StringBuilder entries, String fields)
	{
		entries.append(entries.length() == 0 ? "{" : ",{").append(fields).append('}');
	}

	private static String hex(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8))
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	private static String quote(String s)
	{
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> parse(String body)
	{
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}
}
