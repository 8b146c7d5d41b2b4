package com.velbetia.ad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.velbetia.ad.net.ApiClient;
import com.velbetia.ad.utils.AdvDataStorage;
import com.velbetia.ad.utils.SdkUtils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.AdServer;

/** Shared steps of the SDK's tests. */
public final class SdkFixture {
	public static final String AD_SERVER = "http://ad.adserver.example:8890/index.php/Home/";

	private SdkFixture() {
	}

	/** Runs the main looper in step with real time until the condition holds; fails after the seconds. */
	public static void waitFor(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Sets the active network: ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, or -1 for none. */
	public static void network(Context context, int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		for (int t : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			boolean on = t == type;
			shadowOf(cm).setNetworkInfo(t, ShadowNetworkInfo.newInstance(
					on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, t, 0, true,
					on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		}
		if (type >= 0) {
			shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(type));
		}
	}

	/** The ad server stand-in's totals of the reported counts. */
	public static JSONObject adServerTotals() {
		try (InputStream in = new URL(AD_SERVER + "Totals").openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the SDK as AppActivity does, with no network, so that it makes no report of its own;
	 * then keeps the stand-in's config and saves its ads as a connect and a report do, and caches
	 * the ads' images as the download queue does; no counts are left to report.
	 */
	public static void startOfflineWithAds(Context context) throws Exception {
		AdServer.start();
		network(context, -1);
		WedoManager.init(context, "1001", "bwjy-android", 7);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("data", new JSONObject().put("imei", "fixture").toString());
		JSONObject device = new JSONObject(new JSONObject(
				ApiClient.http_post(AD_SERVER + "PostDevice", params, null)).getString("data"));
		params.put("data", new JSONObject().put("deviceID", device.getLong("deviceID")).put("advGroup", 7).toString());
		String data = new JSONObject(ApiClient.http_post(AD_SERVER + "PostReport", params, null)).getString("data");
		WedoManager.LoadRemoteConfig(new JSONArray(device.getString("config")));
		SdkUtils.saveAdvData(data);
		for (int type : new int[] {1, 2, 4}) {
			JSONArray ads = SdkUtils.getAdvData(type);
			for (int i = 0; i < ads.length(); i++) {
				ApiClient.downloadBitmap(context, ads.getJSONObject(i).getString("advImageURL"));
			}
		}
		AdvDataStorage.clear();
	}

	/** The counts of one ad and type still to be reported, as "shows/clicks/downloads". */
	public static String counts(String advID, int advType) throws Exception {
		JSONArray banners = AdvDataStorage.getAdvJsonObject(new JSONObject()).getJSONArray("banners");
		for (int i = 0; i < banners.length(); i++) {
			JSONObject ad = banners.getJSONObject(i);
			JSONArray details = ad.getJSONArray("details");
			for (int j = 0; ad.getString("advID").equals(advID) && j < details.length(); j++) {
				JSONObject d = details.getJSONObject(j);
				if (d.getInt("advType") == advType) {
					return d.getInt("showedCount") + "/" + d.getInt("clickedCount") + "/" + d.getInt("downloadCount");
				}
			}
		}
		return "0/0/0";
	}

	/** The first view of the type in the tree, or null. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
