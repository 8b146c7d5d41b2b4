package com.velbetia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;

import com.velbetia.ad.exception.AppException;
import com.velbetia.ad.net.ApiClient;
import com.velbetia.ad.utils.AdvDataStorage;
import com.velbetia.ad.utils.SaveData;
import com.velbetia.ad.utils.SdkUtils;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

/** The rules of uploadInitReport, of a refused report and of a failed post. */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {

	@Test
	public void withinTheRefreshIntervalOnlyReportsAndARefusalKeepsTheCountsAndTheSavedAds() throws Exception {
		AdServer.start();
		Application app = RuntimeEnvironment.getApplication();
		SaveData config = new SaveData(app, "lcwx_remote_config");
		config.putLong("showDelaySecond", 1);
		config.putLong("refreshConfig", 3600);
		// no uploadTime kept: the report repeats every four hours
		// a device id that this ad server never issued, connected a minute ago
		SaveData device = new SaveData(app, "DEVICE_INFO");
		device.putLong("device_id", 42);
		device.putLong("last_time", System.currentTimeMillis() - 60 * 1000);
		String saved = "[{\"id\":\"9\",\"advImageURL\":\"http://ad.adserver.example:8890/files/banner1.png\"}]";
		new SaveData(app, "BANNER_INFO").putValue("banner", saved);

		WedoManager.init(app, "1001", "bwjy-android", 1);
		SdkUtils.adDisplayed(new JSONObject().put("advID", "9").put("advType", 1));
		SdkFixture.waitFor("the refused report", () -> SdkFixture.adServerTotals().optInt("refused") == 1, 15);
		assertEquals(0, SdkFixture.adServerTotals().getInt("devices"));
		assertFalse(SdkFixture.adServerTotals().has("9_1"));
		assertEquals(saved, new SaveData(app, "BANNER_INFO").getValue("banner"));
		assertEquals("1/0/0", SdkFixture.counts("9", 1));

		// past the interval it connects again, gets a device id of its own and reports the kept counts
		device.putLong("last_time", System.currentTimeMillis() - 3601 * 1000L);
		WedoManagerCore.uploadInitReport(0);
		SdkFixture.waitFor("the connect", () -> device.getLong("device_id") == 1, 15);
		SdkFixture.waitFor("the kept counts",
				() -> AdvDataStorage.getAdvJsonObject(new JSONObject()).optJSONArray("banners").length() == 0, 15);
		assertEquals(1, SdkFixture.adServerTotals().getJSONObject("9_1").getInt("showedCount"));
	}

	@Test
	public void aPostThatFailsEveryTryThrows() throws Exception {
		AdServer.start();
		try {
			ApiClient.http_post(SdkFixture.AD_SERVER + "NoSuchPage", new HashMap<String, Object>(), null);
			fail("no exception");
		} catch (AppException e) {
			// refused with 404 on both tries
		}
	}
}
