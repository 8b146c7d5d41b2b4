/*
 * Queue of ad JSON objects that one daemon thread works through while the connection is Wi-Fi. For
 * each ad it fetches the image through ApiClient.downloadBitmap, and for ads with operateType 1 it
 * starts a silent package download unless downloadMap already holds that id. add queues ads not
 * already waiting and tags each with its type; start launches the worker if none is running. The
 * worker stops when the queue empties or the connection leaves Wi-Fi, and a later start resumes
 * the remaining items.
 */
package com.velbetia.ad.task;

import android.content.Context;

import com.velbetia.ad.WedoManager;
import com.velbetia.ad.WedoManagerCore;
import com.velbetia.ad.net.ApiClient;
import com.velbetia.ad.utils.Logger;
import com.velbetia.ad.utils.SdkUtils;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WIFI 下静默预下载广告图片和安装包的队列。
 */
public class SilentDownQueue {
	private static final LinkedList<JSONObject> queue = new LinkedList<JSONObject>();
	/**
	 * Non-null only while a worker runs; next clears it under the class lock just before the
	 * worker stops, so a later start can launch a new one.
	 */
	private static Thread worker;

	/**
	 * 把一种广告类型的广告数组加入队列
	 * 
	 * @param adsJson
	 *            广告 JSON 数组
	 * @param type
	 *            广告类型：banner、interstitial、fullscreen
	 */
	public static synchronized void add(String adsJson, String type) {
		try {
			// Unparsable JSON is only logged, and nothing from it is queued.
			JSONArray array = new JSONArray(adsJson);
			for (int i = 0; i < array.length(); i++) {
				JSONObject ad = array.optJSONObject(i);
				// Entries that are not objects are skipped. Duplicates are checked by id among
				// waiting items only, so an ad the worker has already taken can be queued again.
				if (ad != null && !contains(ad.optString("id"))) {
					ad.put("from", type);
					queue.add(ad);
				}
			}
		} catch (Exception e) {
			Logger.e("SilentDownQueue", e.getMessage());
		}
	}

	/**
	 * Called only from add, which already holds the class lock.
	 */
	private static boolean contains(String id) {
		for (JSONObject ad : queue) {
			if (ad.optString("id").equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 下一项；不在 WIFI 或队列已空时返回 null，下载线程随之结束
	 */
	private static synchronized JSONObject next() {
		// Leaving Wi-Fi stops the worker but keeps the remaining items for the next start.
		JSONObject ad = "wifi".equals(WedoManagerCore.getConnectionType()) ? queue.poll() : null;
		// Clearing worker under the same lock as start means start never sees a stopping worker
		// and skips launching a new one.
		if (ad == null) {
			worker = null;
		}
		return ad;
	}

	/**
	 * 在后台线程中下载队列，仅在 WIFI 下进行
	 */
	public static synchronized void start() {
		if (worker != null) {
			return;
		}
		worker = new Thread() {
			@Override
			public void run() {
				Context context = WedoManager.getContext();
				JSONObject ad;
				while ((ad = next()) != null) {
					ApiClient.downloadBitmap(context, ad.optString("advImageURL"));
					String id = ad.optString("id");
					// Only operateType 1 ads get a package download, and ids already in
					// downloadMap when checked are skipped.
					if (ad.optInt("operateType") == 1
							&& !WedoManager.getLcwxConnectInstance().downloadMap.containsKey(id)) {
						SdkUtils.downFile(context, ad.optString("operateURL"), ad.optString("packageName"), id,
								ad.optString("appName"), ad.optString("trackId"), ad.optString("from"), true);
					}
				}
			}
		};
		// Marked as a daemon so it never holds up JVM exit.
		worker.setDaemon(true);
		worker.start();
	}
}
