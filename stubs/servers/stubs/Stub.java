// Shared helper of the stand-in servers AdServer and ActivityServer (used by tests and by the app's start,
// not the real services): binding the port, reading form bodies and data files, and replying.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import org.json.JSONException;

final class Stub {
	/** Folder holding the data files the stand-ins serve. */
	static final File DATA = new File(System.getProperty("stubs.dir", "stubs"), "data");

	static final String TEXT = "text/plain; charset=UTF-8";

	/** Handles one request; may throw anything, which becomes a 400 (bad JSON) or 500 reply. */
	interface Route {
		void handle(HttpExchange exchange) throws Exception;
	}

	private Stub() {
	}

	/**
	 * Serves route on 127.0.0.1:port with daemon threads.
	 * Returns the server, or null (after printing one line) if the port is taken, as another copy serves it then.
	 */
	static HttpServer serve(int port, String tag, Route route) throws IOException {
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (BindException e) {
			System.out.println(tag + " port " + port + " is in use, leaving it to the copy already serving it");
			return null;
		}
		server.createContext("/", exchange -> {
			try {
				route.handle(exchange);
			} catch (Exception e) {
				System.out.println(tag + " " + exchange.getRequestURI().getPath() + " failed: " + e);
				try {
					reply(exchange, e instanceof JSONException ? 400 : 500, TEXT, e.toString().getBytes(StandardCharsets.UTF_8));
				} catch (IOException ignored) {
					// the reply had already begun; closing below ends it
				}
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, tag);
			thread.setDaemon(true);
			return thread;
		}));
		// The dispatcher thread takes the daemon flag of the thread that starts the server, so a daemon
		// thread starts it: like the handler threads it then never keeps the JVM alive.
		Thread starter = new Thread(server::start, tag + " start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		System.out.println(tag + " listening on http://127.0.0.1:" + port + ", data from " + DATA);
		return server;
	}

	/** The fields of an application/x-www-form-urlencoded UTF-8 request body. */
	static Map<String, String> form(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return fields;
	}

	/** The text of a file in the data folder. */
	static String read(String name) throws IOException {
		return Files.readString(new File(DATA, name).toPath(), StandardCharsets.UTF_8);
	}

	/** Replies 200 with the text as text/plain UTF-8. */
	static void text(HttpExchange exchange, String body) throws IOException {
		reply(exchange, 200, TEXT, body.getBytes(StandardCharsets.UTF_8));
	}

	/** Replies 404 and prints one line saying so. */
	static void notFound(HttpExchange exchange, String tag) throws IOException {
		System.out.println(tag + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> 404");
		reply(exchange, 404, TEXT, "not found".getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
