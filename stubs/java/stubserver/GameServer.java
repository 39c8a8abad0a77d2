/*
 * Stand-in for the game's server, not rebuilt here: a small HTTP server on a loopback port that
 * serves the files under stubs/server/www (the index page, res/res_server.cfg, the resource files
 * and the apk) and, under /openapi/, the Open API of the bundled social SDK (OpenApiServer).
 * The app's settings (msg_index_html_url, msg_res_remote_root_url, CommConfig.OPEN_API_URL) point
 * at it. The start and the tests start it in-process; it also runs alone:
 *   java -cp target/classes stubserver.GameServer
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class GameServer
{
	/** The port the app's settings name. */
	public static final int PORT = 18765;
	public static final File SERVER_DIR = new File("stubs/server");

	private static HttpServer server;
	/** The Open API stand-in, for a look at what it was sent. */
	public static OpenApiServer openApi;
	private static volatile File root = new File(SERVER_DIR, "www");

	/** Starts the server once; later calls leave it running as it is. */
	public static synchronized void start() throws IOException
	{
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				serveFile(exchange, root, exchange.getRequestURI().getPath());
			}
		});
		openApi = new OpenApiServer(new File(SERVER_DIR, "openapi.properties"));
		server.createContext("/openapi/", openApi);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Serves the files of another folder from now on. */
	public static void setRoot(File dir)
	{
		root = dir;
	}

	static void serveFile(HttpExchange exchange, File dir, String path) throws IOException
	{
		File file = new File(dir, path);
		if (!file.isFile())
		{
			reply(exchange, 404, null, null);
			return;
		}
		String type = path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
		reply(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getRequestBody().readAllBytes();
		if (type != null)
			exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null)
		{
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException
	{
		start();
		System.out.println("Game server on http://localhost:" + PORT + "/ serving " + root.getAbsolutePath());
	}
}
