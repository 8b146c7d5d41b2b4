/*
 * Checks that coming online on wifi makes the SDK connect, report, cache every ad image and fetch
 * four apps' installers without any click. The SDK starts offline with a one-second connect delay
 * and is left for three seconds, so AdServer records no report. Then the network turns to wifi
 * with no mobile network info, and a connectivity broadcast is sent. The test waits for the saved
 * ads, then for the apk files and an empty download map, and checks the cached images and the
 * state NetStateManager holds.
 */
package com.velbetia.ad.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.velbetia.ad.AdConfig;
import com.velbetia.ad.SdkFixture;
import com.velbetia.ad.WedoManager;
import com.velbetia.ad.net.ApiClient;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

/** A connectivity broadcast reaches NetStateReceiver, declared in the app's manifest. */
@RunWith(RobolectricTestRunner.class)
public class NetStateReceiverTest {

	@Test
	public void goingOnlineOnWifiReportsAndDownloadsTheAdsSilently() throws Exception {
		AdServer.start();
		Application app = RuntimeEnvironment.getApplication();
		new SaveData(app, "lcwx_remote_config").putLong("showDelaySecond", 1);
		SdkFixture.network(app, -1);
		WedoManager.init(app, "1001", "bwjy-android", 1 | 2 | 4);
		// past showDelaySecond the SDK listens for network changes; offline it reports nothing
		Thread.sleep(3000);
		assertEquals(0, SdkFixture.adServerTotals().getInt("reports"));

		SdkFixture.network(app, ConnectivityManager.TYPE_WIFI);
		// a tablet with no mobile radio
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		SdkFixture.waitFor("the report", () -> SdkUtils.getAdvData(2).length() == 3, 15);
		String dir = app.getFilesDir().getPath() + AdConfig.TEMP_STORAGE_PATH_DIR;
		String[] apks = {"puzzlegarden.apk", "blockbuilder.apk", "tinyfarm.apk", "mazeexplorer.apk"};
		SdkFixture.waitFor("the silent downloads", () -> {
			for (String apk : apks) {
				if (!new File(dir + apk).isFile()) {
					return false;
				}
			}
			// A file on disk is not enough: the download map must also be empty before the files
			// are taken as finished.
			return WedoManager.getLcwxConnectInstance().downloadMap.isEmpty();
		}, 20);
		for (int type : new int[] {1, 2, 4}) {
			JSONArray ads = SdkUtils.getAdvData(type);
			for (int i = 0; i < ads.length(); i++) {
				assertTrue(ApiClient.checkBitmap(app, ads.getJSONObject(i).getString("advImageURL")));
			}
		}
		assertEquals(NetStateManager.NetState.WIFI, NetStateManager.CUR_NETSTATE);
	}
}
