package com.tencent.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.tencent.android.sdk.common.CommConfig;
import com.tencent.android.sdk.common.Logger;
import com.tencent.android.sdk.download.Http;
import com.tencent.android.sdk.qzoneutil.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The player's Open API session and its calls. Each call posts one request to the Open API server
 * off the main thread and answers its SdkHandler on the main thread.
 */
public class OpenApiSdk {
	/**
	 * Static, so every instance shares it; set it before anything needs a Context, such as the
	 * friends database or the app label.
	 */
	public static Context mContext = null;

	private String proxyIpList = null;
	private String accessToken = null;
	private String accessTokenSecret = null;
	private String userId = null;
	private String gameHallChannel = null;
	private String gameHallPayChannel = null;
	private String commonChannelId = null;
	private String oid = null;
	private String a8Type = null;
	private String a8Info = null;

	/**
	 * Always the Tencent singleton, so OpenApiSdk and Tencent share one session.
	 */
	public static OpenApiSdk getInstance() {
		return Tencent.getInstance();
	}

	public static Context getmContext() {
		return mContext;
	}

	public static void setmContext(Context context) {
		mContext = context;
	}

	public void setProxyIpList(String proxyIpList) {
		this.proxyIpList = proxyIpList;
	}

	public void setTokenAndSecret(String accessToken, String accessTokenSecret) {
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setGameHallChannel(String gameHallChannel) {
		this.gameHallChannel = gameHallChannel;
	}

	public void setGameHallPayChannel(String gameHallPayChannel) {
		this.gameHallPayChannel = gameHallPayChannel;
	}

	public String getCommonChannelId() {
		return commonChannelId;
	}

	public void setCommonChannelId(String commonChannelId) {
		this.commonChannelId = commonChannelId;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getA8Info() {
		return a8Info;
	}

	public void setA8Info(String a8Type, String a8Info) {
		this.a8Type = a8Type;
		this.a8Info = a8Info;
	}

	public void getFriends(SdkHandler handler) {
		call("get_friends", new HashMap<String, String>(), handler);
	}

	public void getFriendsAvatarUrl(SdkHandler handler, ArrayList<UserInfo> list) {
		StringBuilder ids = new StringBuilder();
		for (UserInfo u : list) {
			// Joins the open ids with commas and no trailing one: [a, b] -> "a,b"; an empty list
			// sends "".
			ids.append(ids.length() == 0 ? "" : ",").append(u.sOpenId);
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("fopenids", ids.toString());
		call("get_friends_avatar", params, handler);
	}

	/** @param fopenids the friends' open ids, comma separated */
	public void doQQGameInviteFriends(SdkHandler handler, String fopenids) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("fopenids", fopenids);
		params.put("contentId", AppInfoConfig.getInviteContentId());
		call("invite_friends", params, handler);
	}

	public void getWeiboOpenFlag(SdkHandler handler) throws SdkCallException {
		// The only call that checks login first; it throws here rather than answering the handler.
		if (userId == null) {
			throw new SdkCallException(-1, -1, "not logged in");
		}
		call("get_weibo_flag", new HashMap<String, String>(), handler);
	}

	public void doWeiboShare(SdkHandler handler, String content, String url) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("content", content);
		params.put("url", url);
		call("weibo_share", params, handler);
	}

	public void doQQGameShareAppWithPic(SdkHandler handler, String content, File pic) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("content", content);
		try {
			// The whole file is read into memory and sent as one Base64 line; readAll closes the
			// stream.
			params.put("pic", Base64.encodeToString(Http.readAll(new FileInputStream(pic)), Base64.NO_WRAP));
		} catch (Exception e) {
			// A read failure answers the handler without calling the server.
			answer(handler, -1, new SdkCallException(-1, -1, "can't read " + pic + ": " + e.getMessage()), null);
			return;
		}
		call("share_pic", params, handler);
	}

	/**
	 * Uses the stored a8Type with the a8Info and userId passed in, and saves none of them. When a
	 * session user is set, call() replaces this openid with it.
	 */
	public void doGetNewAccessTokenInfo(SdkHandler handler, String a8Info, String userId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("a8", a8Info);
		params.put("a8type", a8Type);
		params.put("openid", userId);
		call("get_new_token", params, handler);
	}

	/** Tells the server and ends the session. */
	public void doRequestLogout() {
		// call() reads the session fields on this thread, before they are cleared below, so the
		// logout request still carries openid and keys.
		call("logout", new HashMap<String, String>(), null);
		setTokenAndSecret(null, null);
		userId = null;
		oid = null;
		a8Info = null;
	}

	/**
	 * Posts the call with its own, RequestInfo's and the session's parameters; a null handler
	 * means nobody waits for the answer.
	 */
	protected void call(final String api, final HashMap<String, String> params, final SdkHandler handler) {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.appId = AppInfoConfig.getAppid();
		requestInfo.platformId = AppInfoConfig.getPLATFORM_ID();
		// The session keys are put after getParam, so they replace any same key already in params,
		// the caller's own included. The map passed in is changed.
		requestInfo.getParam(params);
		putIfSet(params, "openid", userId);
		putIfSet(params, "openkey", accessToken);
		putIfSet(params, "secret", accessTokenSecret);
		putIfSet(params, "oid", oid);
		putIfSet(params, "channel", gameHallChannel);
		putIfSet(params, "paychannel", gameHallPayChannel);
		putIfSet(params, "channelId", commonChannelId);

		// One new thread per call, so answers can come back in any order.
		new Thread("OpenApi-" + api) {
			public void run() {
				HttpURLConnection http = null;
				try {
					StringBuilder body = new StringBuilder();
					for (Map.Entry<String, String> e : params.entrySet()) {
						// Every value must be non-null: a null makes URLEncoder throw in the
						// worker, which answers with -9001.
						body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
								.append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
					}
					// api is appended as is to the base URL.
					http = (HttpURLConnection) new URL(CommConfig.OPEN_API_URL + api).openConnection();
					http.setConnectTimeout(15000);
					http.setReadTimeout(30000);
					http.setDoOutput(true);
					http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream os = http.getOutputStream();
					os.write(body.toString().getBytes("UTF-8"));
					os.close();

					int status = http.getResponseCode();
					// getErrorStream can be null, e.g. when there is no body; the answer is then
					// "".
					InputStream is = status == HttpURLConnection.HTTP_OK ? http.getInputStream() : http.getErrorStream();
					String rsp = is == null ? "" : new String(Http.readAll(is), "UTF-8");
					// Any status but 200 is a failure carrying the status and the body text, other
					// 2xx codes included.
					answer(handler, status, status == HttpURLConnection.HTTP_OK ? null
							: new SdkCallException(status, status, "HTTP " + status + " " + rsp), rsp);
				} catch (Exception e) {
					Logger.error("on OpenApiSdk." + api + " exception, msg:" + e.getMessage());
					// -9001 marks an exception in the worker, while encoding, connecting or
					// reading.
					answer(handler, -1, new SdkCallException(-1, -9001, e.toString()), null);
				} finally {
					if (http != null) {
						http.disconnect();
					}
				}
			}
		}.start();
	}

	private static void answer(final SdkHandler handler, final int status, final SdkCallException error,
			final String rsp) {
		if (handler == null) {
			return;
		}
		// Posted to the main looper so handlers can touch views.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (error == null) {
					handler.onSuccess(rsp, status);
				} else {
					handler.onFailure(error);
				}
			}
		});
	}

	private static void putIfSet(HashMap<String, String> params, String key, String value) {
		// Null session fields are left out rather than sent.
		if (value != null) {
			params.put(key, value);
		}
	}
}
