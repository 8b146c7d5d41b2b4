/*
 * Drives one connect-and-report cycle of WedoManager against AdServer and checks what it leaves
 * behind. A kept config sets a one-second connect delay, a ready listener is registered, and two
 * shows and a click of ad 101 are recorded right after init, inside that delay. Once the listener
 * has run, the test checks the stored device id, the kept config, the saved ad lists of types 1, 2
 * and 4, that AdServer received the counts, and that no counts remain pending.
 */
package com.velbetia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velbetia.ad.event.SimpleEventListener;
import com.velbetia.ad.utils.AdvDataStorage;
import com.velbetia.ad.utils.SaveData;
import com.velbetia.ad.utils.SdkUtils;

import java.util.EventObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

/** The SDK's connect and report cycle against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WedoManagerCoreTest {

	@Test
	public void connectKeepsDeviceAndConfigThenReportSendsCountsAndSavesAds() throws Exception {
		AdServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// the config kept from an earlier start: connect after one second
		new SaveData(app, "lcwx_remote_config").putLong("showDelaySecond", 1);
		WedoManager.init(app, "1001", "bwjy-android", 1 | 2 | 4);
		// A one-element array lets the anonymous listener raise a counter that the waitFor lambda
		// can read, since captured locals must be effectively final.
		int[] ready = new int[1];
		WedoManager.addWedoReadyEventListener(new SimpleEventListener() {
			@Override
			public <E extends EventObject> void eventCallback(E e) {
				ready[0]++;
			}
		});
		for (int i = 0; i < 2; i++) {
			SdkUtils.adDisplayed(new JSONObject().put("advID", "101").put("advType", 1));
		}
		SdkUtils.adClicked(new JSONObject().put("advID", "101").put("from", "banner"));

		SdkFixture.waitFor("the report", () -> ready[0] == 1, 15);
		assertEquals(1, new SaveData(app, "DEVICE_INFO").getLong("device_id"));
		assertEquals(3600, WedoManager.getRemoteConfig().getLong("refreshConfig"));
		assertEquals(2, SdkUtils.getAdvData(1).length());
		assertEquals(3, SdkUtils.getAdvData(2).length());
		assertEquals(2, SdkUtils.getAdvData(4).length());
		assertTrue(WedoManager.popReady);
		JSONObject sent = SdkFixture.adServerTotals().getJSONObject("101_1");
		assertEquals(2, sent.getInt("showedCount"));
		assertEquals(1, sent.getInt("clickedCount"));
		// An empty banners array means the pending counts were dropped after the report; the 2 and
		// 1 totals above show they were sent first.
		assertEquals(0, AdvDataStorage.getAdvJsonObject(new JSONObject()).getJSONArray("banners").length());
	}
}
