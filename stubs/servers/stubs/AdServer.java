// A stand-in for the ad server (http://ad.adserver.example:8890), used by tests and by the app's start;
// it is not the real service. It issues device numbers, adds up the reported ad counts and hands out
// the ads of stubs/data/catalogue.json, the images and APKs of stubs/data/files and the pages of stubs/data/pages.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer {
	public static final int PORT = 8890;

	private static final String TAG = "[ad-server]";
	/** Ad types by bit of advGroup: 1 banner, 2 interstitial, 4 fullscreen. */
	private static final String[] TYPES = {"banner", "interstitial", "fullscreen"};

	private static boolean started;
	/** The config array of stubs/data/config.json, as text. */
	private static String config;
	/** The catalogue's ads, by index of TYPES. */
	private static final JSONArray[] ads = new JSONArray[TYPES.length];

	private static final Map<String, Long> devicesByImeiAndKey = new HashMap<>();
	private static long devices;
	/** Totals by "advID_advType": showedCount, clickedCount, downloadCount, hasInstalled. */
	private static final Map<String, long[]> totals = new TreeMap<>();
	private static int reports;
	private static int refused;

	private AdServer() {
	}

	/** Starts the server on 127.0.0.1:8890 once; does nothing if started before or if the port is taken. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			config = new JSONArray(Stub.read("config.json")).toString();
			JSONObject catalogue = new JSONObject(Stub.read("catalogue.json"));
			for (int i = 0; i < TYPES.length; i++) {
				ads[i] = catalogue.getJSONArray(TYPES[i]);
			}
			Stub.serve(PORT, TAG, AdServer::handle);
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(TAG + " cannot start: " + e, e);
		}
		started = true;
	}

	private static void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		switch (path) {
			case "/index.php/Home/PostDevice" -> Stub.text(exchange, postDevice(data(exchange)));
			case "/index.php/Home/PostReport" -> Stub.text(exchange, postReport(data(exchange)));
			case "/index.php/Home/Totals" -> Stub.text(exchange, totals());
			default -> {
				if (path.startsWith("/files/")) {
					sendFile(exchange, "files", path.substring("/files/".length()));
				} else if (path.startsWith("/pages/")) {
					sendFile(exchange, "pages", path.substring("/pages/".length()));
				} else {
					Stub.notFound(exchange, TAG);
				}
			}
		}
	}

	/** The JSON object of the form field "data". */
	private static JSONObject data(HttpExchange exchange) throws IOException, JSONException {
		return new JSONObject(Stub.form(exchange).getOrDefault("data", "{}"));
	}

	/** The request's deviceID if this server issued it, else 0. */
	private static long issuedDevice(JSONObject data) {
		try {
			long id = Long.parseLong(data.optString("deviceID").trim());
			return id >= 1 && id <= devices ? id : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static synchronized String postDevice(JSONObject data) throws JSONException {
		long id = issuedDevice(data);
		String how = "known deviceID";
		if (id == 0) {
			String imeiAndKey = data.optString("imei") + "\n" + data.optString("clientKey");
			Long before = devicesByImeiAndKey.get(imeiAndKey);
			if (before != null) {
				id = before;
				how = "known imei/clientKey";
			} else {
				id = ++devices;
				devicesByImeiAndKey.put(imeiAndKey, id);
				how = "new device";
			}
		}
		System.out.println(TAG + " PostDevice -> deviceID " + id + " (" + how + ")");
		JSONObject inner = new JSONObject().put("deviceID", id).put("config", config);
		return new JSONObject().put("success", "1000").put("errorMessage", "").put("data", inner.toString()).toString();
	}

	private static synchronized String postReport(JSONObject data) throws JSONException {
		long id = issuedDevice(data);
		if (id == 0) {
			System.out.println(TAG + " PostReport from unknown device '" + data.optString("deviceID") + "' -> 1001");
			refused++;
			return new JSONObject().put("success", "1001").put("errorMessage", "unknown device").toString();
		}
		// Read the whole report first, so a malformed one changes nothing.
		Map<String, long[]> counts = new TreeMap<>();
		Map<String, Long> shows = new TreeMap<>();
		Map<String, Long> clicks = new TreeMap<>();
		Map<String, Long> downloads = new TreeMap<>();
		JSONArray banners = data.optJSONArray("banners");
		for (int i = 0; banners != null && i < banners.length(); i++) {
			JSONObject ad = banners.getJSONObject(i);
			String advID = ad.getString("advID");
			JSONArray details = ad.optJSONArray("details");
			for (int j = 0; details != null && j < details.length(); j++) {
				JSONObject detail = details.getJSONObject(j);
				long[] count = counts.computeIfAbsent(advID + "_" + detail.getInt("advType"), key -> new long[4]);
				count[0] += detail.optLong("showedCount");
				count[1] += detail.optLong("clickedCount");
				count[2] += detail.optLong("downloadCount");
				count[3] = Math.max(count[3], detail.optLong("hasInstalled"));
				addUp(shows, advID, detail.optLong("showedCount"));
				addUp(clicks, advID, detail.optLong("clickedCount"));
				addUp(downloads, advID, detail.optLong("downloadCount"));
			}
		}
		for (Map.Entry<String, long[]> entry : counts.entrySet()) {
			long[] count = entry.getValue();
			long[] total = totals.computeIfAbsent(entry.getKey(), key -> new long[4]);
			for (int k = 0; k < 3; k++) {
				total[k] += count[k];
			}
			total[3] = Math.max(total[3], count[3]);
		}
		reports++;

		int advGroup = data.optInt("advGroup");
		JSONObject reply = new JSONObject();
		List<String> sent = new ArrayList<>();
		for (int i = 0; i < TYPES.length; i++) {
			if ((advGroup & 1 << i) != 0) {
				reply.put(TYPES[i], ads[i]);
				sent.add(ads[i].length() + " " + TYPES[i]);
			}
		}
		System.out.println(TAG + " PostReport device " + id + " advGroup " + advGroup + ": shows " + shows
				+ ", clicks " + clicks + ", downloads " + downloads + " -> "
				+ (sent.isEmpty() ? "no" : String.join(", ", sent)) + " ads");
		return new JSONObject().put("success", "1000").put("errorMessage", "").put("data", reply.toString()).toString();
	}

	private static void addUp(Map<String, Long> map, String key, long n) {
		if (n != 0) {
			map.merge(key, n, Long::sum);
		}
	}

	private static synchronized String totals() throws JSONException {
		JSONObject reply = new JSONObject();
		for (Map.Entry<String, long[]> entry : totals.entrySet()) {
			long[] total = entry.getValue();
			reply.put(entry.getKey(), new JSONObject().put("showedCount", total[0]).put("clickedCount", total[1])
					.put("downloadCount", total[2]).put("hasInstalled", total[3]));
		}
		reply.put("reports", reports).put("refused", refused).put("devices", devices);
		System.out.println(TAG + " Totals -> " + totals.size() + " ad counts, " + reports + " reports, " + devices + " devices");
		return reply.toString();
	}

	/** Sends stubs/data/folder/name, or 404 if it is absent or the name could leave the folder. */
	private static void sendFile(HttpExchange exchange, String folder, String name) throws IOException {
		File file = new File(new File(Stub.DATA, folder), name);
		if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..") || !file.isFile()) {
			Stub.notFound(exchange, TAG);
			return;
		}
		String type = name.endsWith(".png") ? "image/png"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive"
				: name.endsWith(".html") ? "text/html; charset=UTF-8"
				: "application/octet-stream";
		byte[] bytes = Files.readAllBytes(file.toPath());
		System.out.println(TAG + " GET /" + folder + "/" + name + " -> " + bytes.length + " bytes");
		Stub.reply(exchange, 200, type, bytes);
	}
}
