// A stand-in for the game's activity server (http://activity-server.example:9448/bwjyAct/...), used by tests
// and by the app's start; it is not the real service. It hands out the prizes of stubs/data/prizes.json
// (egg and turntable games) and exchanges the codes of stubs/data/codes.json, each once.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityServer {
	public static final int PORT = 9448;

	private static final String TAG = "[activity-server]";

	private static boolean started;
	private static HttpServer server;
	/** Prizes still waiting, by imsi, then by game ("eggs" or "award"). */
	private static final Map<String, Map<String, Deque<String>>> prizes = new HashMap<>();
	/** The exchange codes of stubs/data/codes.json. */
	private static JSONObject codes;
	private static final Set<String> usedCodes = new HashSet<>();

	private ActivityServer() {
	}

	/** Starts the server on 127.0.0.1:9448 once; does nothing if started before or if the port is taken. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			JSONObject players = new JSONObject(Stub.read("prizes.json"));
			for (Iterator<String> imsis = players.keys(); imsis.hasNext();) {
				String imsi = imsis.next();
				JSONObject games = players.getJSONObject(imsi);
				Map<String, Deque<String>> waiting = new HashMap<>();
				for (Iterator<String> names = games.keys(); names.hasNext();) {
					String game = names.next();
					JSONArray list = games.getJSONArray(game);
					Deque<String> queue = new ArrayDeque<>();
					for (int i = 0; i < list.length(); i++) {
						queue.add(list.getString(i));
					}
					waiting.put(game, queue);
				}
				prizes.put(imsi, waiting);
			}
			codes = new JSONObject(Stub.read("codes.json"));
			server = Stub.serve(PORT, TAG, ActivityServer::handle);
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(TAG + " cannot start: " + e, e);
		}
		started = true;
	}

	/** Stops serving, as when the server goes down; start() serves again. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		started = false;
	}

	private static void handle(HttpExchange exchange) throws Exception {
		switch (exchange.getRequestURI().getPath()) {
			case "/bwjyAct/eggs/isExchange.php" -> Stub.text(exchange, nextPrize("eggs", Stub.form(exchange)));
			case "/bwjyAct/award/isExchange.php" -> Stub.text(exchange, nextPrize("award", Stub.form(exchange)));
			case "/bwjyAct/Exchange/isExchange.php" -> Stub.text(exchange, exchangeCode(Stub.form(exchange)));
			default -> Stub.notFound(exchange, TAG);
		}
	}

	/** Removes and returns the player's next prize code of the game, or "0" if none is left. */
	private static synchronized String nextPrize(String game, Map<String, String> form) {
		String imsi = form.getOrDefault("imsi", "");
		Deque<String> waiting = prizes.getOrDefault(imsi, Map.of()).get(game);
		String prize = waiting == null || waiting.isEmpty() ? "0" : waiting.poll();
		System.out.println(TAG + " " + game + " imsi " + imsi + " -> " + prize + " ("
				+ (waiting == null ? "nothing waiting for this player" : waiting.size() + " left") + ")");
		return prize;
	}

	/** Exchanges a code once: status 1 with its prize, 0 if used before, -1 if unknown. */
	private static synchronized String exchangeCode(Map<String, String> form) throws JSONException {
		String code = form.getOrDefault("awardCode", "").trim();
		JSONObject prize = codes.optJSONObject(code);
		JSONObject reply = new JSONObject();
		if (prize == null) {
			reply.put("status", -1);
		} else if (!usedCodes.add(code)) {
			reply.put("status", 0);
		} else {
			reply.put("status", 1).put("type", prize.getInt("type")).put("number", prize.getInt("number"))
					.put("note", prize.optString("note"));
		}
		System.out.println(TAG + " Exchange code '" + code + "' imsi " + form.getOrDefault("imsi", "") + " -> " + reply);
		return reply.toString();
	}
}
