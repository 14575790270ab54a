/*
 * Stand-in for the game's own servers (update, resources, login and dot logs), which cannot be had
 * here: one small HTTP server on 127.0.0.1:80 that serves a folder as <folder>/<host>/<path>
 * (query ignored), answers 404 where no file is and 206 with the rest for "Range: bytes=N-", and
 * records and prints every request as "host path query" (without a query, "host path").
 * stubs/hosts points the code's hostnames here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class GameServer {

	private static HttpServer server;
	private static File root;
	private static final List<String> requests = new ArrayList<String>();

	/** Starts the server once; later calls only change the folder it serves. */
	public static synchronized void start(File folder) throws IOException {
		root = folder;
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
			server.createContext("/", GameServer::serve);
			server.start();
		}
	}

	public static synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public static synchronized void clearRequests() {
		requests.clear();
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		String request = host + " " + path + (query == null ? "" : " " + query);
		System.out.println("server: " + request);
		File file;
		synchronized (GameServer.class) {
			requests.add(request);
			file = new File(new File(root, host), path);
		}
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		int from = 0;
		if (range != null && range.matches("bytes=\\d+-")) {
			from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), data.length);
			exchange.getResponseHeaders().add("Content-Range",
					"bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		}
		exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from > 0 ? data.length - from : -1);
		OutputStream out = exchange.getResponseBody();
		out.write(data, from, data.length - from);
		out.close();
	}
}
