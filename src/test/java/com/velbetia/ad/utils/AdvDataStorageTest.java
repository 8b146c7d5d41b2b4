/*
 * Checks that AdvDataStorage.init restores counts saved under "advshowinfo" keys of the form
 * advID_advType, and that getAdvJsonObject groups the counts by ad and report time. Three stored
 * entries plus new counts for ad 8 make three groups: ad 7 at nine o'clock with types 1 and 2, ad
 * 8 at ten, and ad 8 at the current time as AdvDataStorage.format keeps it.
 */
package com.velbetia.ad.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvDataStorageTest {

	/**
	 * Builds the JSON form of one stored count, with the download and install fields fixed at
	 * zero.
	 */
	private static String stored(String time, int shows, int clicks) throws Exception {
		return new JSONObject().put("time", time).put("showedCount", shows).put("clickedCount", clicks)
				.put("downloadCount", 0).put("hasInstalled", 0).toString();
	}

	@Test
	public void countsAreRestoredAndGroupedByAdAndHour() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SaveData saved = new SaveData(app, "advshowinfo");
		saved.putValue("7_1", stored("2026-12-01 09:00:00", 2, 1));
		saved.putValue("7_2", stored("2026-12-01 09:00:00", 1, 0));
		saved.putValue("8_1", stored("2026-12-01 10:00:00", 3, 0));
		AdvDataStorage.init(app);
		// The argument is the ad type, not an amount: the current-time group of ad 8 reads type 4
		// with one show and one click.
		AdvDataStorage.get("8").setShowed(4);
		AdvDataStorage.get("8").setClicked(4);

		Map<String, String> groups = new HashMap<String, String>();
		JSONArray banners = AdvDataStorage.getAdvJsonObject(new JSONObject()).getJSONArray("banners");
		for (int i = 0; i < banners.length(); i++) {
			JSONObject ad = banners.getJSONObject(i);
			JSONArray details = ad.getJSONArray("details");
			StringBuilder counts = new StringBuilder();
			for (int j = 0; j < details.length(); j++) {
				JSONObject d = details.getJSONObject(j);
				counts.append(d.getInt("advType")).append(':').append(d.getInt("showedCount"))
						.append('/').append(d.getInt("clickedCount")).append(' ');
			}
			// The key joins advID and reportTime, for example "7@" plus the epoch seconds of
			// 09:00, and maps to that group's "type:shows/clicks" pairs.
			groups.put(ad.getString("advID") + "@" + ad.getLong("reportTime"), counts.toString().trim());
		}
		long nineOClock = AdvDataStorage.format.parse("2026-12-01 09:00:00").getTime() / 1000;
		// Formats the current time with AdvDataStorage.format and parses it back, in epoch
		// seconds, which is the reportTime the new counts of ad 8 must carry.
		long thisHour = AdvDataStorage.format.parse(AdvDataStorage.format.format(System.currentTimeMillis())).getTime() / 1000;
		assertEquals(3, groups.size());
		assertEquals("1:2/1 2:1/0", groups.get("7@" + nineOClock));
		assertEquals("1:3/0", groups.get("8@" + (nineOClock + 3600)));
		assertEquals("4:1/1", groups.get("8@" + thisHour));

		// a count of this hour keeps the stored count of the same ad and type from nine o'clock
		AdvDataStorage.get("7").setShowed(1);
		assertEquals(stored("2026-12-01 09:00:00", 2, 1), saved.getValue("7_1"));
	}
}
