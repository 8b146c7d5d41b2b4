/*
 * Exercises AdOnClickListener and SdkUtils.downFile on the ads that SdkFixture.startOfflineWithAds
 * saves; it leaves no counts pending, so each test's counts come only from its own clicks.
 * Download ads are fetched into the files directory under AdConfig.TEMP_STORAGE_PATH_DIR, counted,
 * and handed to the package installer, while web ads open WedoActivity. The tests check the
 * started intents, the files, the last notification text, toasts and the "shows/clicks/downloads"
 * counts.
 */
package com.velbetia.ad.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velbetia.ad.AdConfig;
import com.velbetia.ad.SdkFixture;
import com.velbetia.ad.WedoActivity;
import com.velbetia.ad.WedoManager;
import com.velbetia.ad.utils.SdkUtils;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdOnClickListenerTest {
	private Application app;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SdkFixture.startOfflineWithAds(app);
	}

	/**
	 * Each click gets a fresh listener on a plain view, so anything shared between clicks, such as
	 * downloadMap keyed by ad id, lives in the SDK.
	 */
	private void click(JSONObject ad, String from, String adsType) {
		new AdOnClickListener(app, ad, from, adsType).onClick(new View(app));
	}

	/**
	 * Waits until downloadMap is empty, running the main looper meanwhile so that work posted to
	 * it by the downloads is handled.
	 */
	private void waitForDownloads() throws InterruptedException {
		SdkFixture.waitFor("downloads", () -> WedoManager.getLcwxConnectInstance().downloadMap.isEmpty(), 20);
	}

	private File apk(String name) {
		return new File(app.getFilesDir().getPath() + AdConfig.TEMP_STORAGE_PATH_DIR + name);
	}

	/**
	 * Reads the newest notification only, which the tests take as the outcome of the latest
	 * download.
	 */
	private String lastNotificationText() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		return String.valueOf(shadowOf(all.get(all.size() - 1)).getContentText());
	}

	@Test
	public void downloadAdClickDownloadsCountsAndOffersTheInstaller() throws Exception {
		click(SdkUtils.getAdvData(1).getJSONObject(0), "banner", "1");
		waitForDownloads();

		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(apk("puzzlegarden.apk").getPath(), installer.getData().getPath());
		assertTrue(apk("puzzlegarden.apk").isFile());
		// "0/1/1" is one click and one finished download, with no show because nothing was
		// displayed.
		assertEquals("0/1/1", SdkFixture.counts("101", 1));
		assertEquals("下载完成", lastNotificationText());
	}

	@Test
	public void secondClickWhileDownloadingShowsItAgainWithoutASecondThread() throws Exception {
		JSONObject ad = SdkUtils.getAdvData(2).getJSONObject(0);
		click(ad, "interstitial", "2");
		// The second click comes while the first download is still listed, so the map entry for ad
		// 201 must keep the same thread.
		Thread first = WedoManager.getLcwxConnectInstance().downloadMap.get("201").thread;
		click(ad, "interstitial", "2");

		assertEquals("下载中...", ShadowToast.getTextOfLatestToast());
		assertEquals(first, WedoManager.getLcwxConnectInstance().downloadMap.get("201").thread);
		waitForDownloads();
		// Both clicks count, but the download counts once, giving "0/2/1".
		assertEquals("0/2/1", SdkFixture.counts("201", 2));
	}

	@Test
	public void silentDownloadOffersNoInstallerAndALaterClickFindsTheFile() throws Exception {
		JSONObject ad = SdkUtils.getAdvData(4).getJSONObject(0);
		// The final true makes the download silent: the file is fetched and counted, but no
		// installer activity is started.
		SdkUtils.downFile(app, ad.getString("operateURL"), ad.getString("packageName"), "301",
				ad.getString("appName"), ad.getString("trackId"), "fullscreen", true);
		waitForDownloads();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(apk("mazeexplorer.apk").isFile());
		assertEquals("0/0/1", SdkFixture.counts("301", 4));

		// A later click finds the apk already on disk and opens the installer on it, adding a
		// click but no second download.
		click(ad, "fullscreen", "4");
		waitForDownloads();
		assertEquals(apk("mazeexplorer.apk").getPath(), shadowOf(app).getNextStartedActivity().getData().getPath());
		assertEquals("0/1/1", SdkFixture.counts("301", 4));
	}

	@Test
	public void brokenOrMissingApkIsRejected() throws Exception {
		JSONObject ad = SdkUtils.getAdvData(1).getJSONObject(0);
		// Pointing operateURL at the ad image gives a download that succeeds but is not an apk, so
		// no file may remain under its name.
		ad.put("operateURL", ad.getString("advImageURL"));
		click(ad, "banner", "1");
		waitForDownloads();
		assertFalse(apk("banner1.png").exists());
		assertEquals("下载失败，安装包已损坏", lastNotificationText());

		// AdServer does not serve this URL: neither the apk nor its .tmp file may remain, and the
		// two failed clicks leave "0/2/0".
		ad.put("operateURL", "http://ad.adserver.example:8890/files/missing.apk");
		click(ad, "banner", "1");
		waitForDownloads();
		assertFalse(apk("missing.apk").exists());
		assertFalse(apk("missing.apk.tmp").exists());
		assertEquals("下载失败", lastNotificationText());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("0/2/0", SdkFixture.counts("101", 1));
	}

	@Test
	public void webAdClickOpensWedoActivityOnTheUrl() throws Exception {
		JSONObject ad = SdkUtils.getAdvData(1).getJSONObject(1);
		click(ad, "banner", "1");

		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(WedoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(ad.getString("operateURL"), intent.getStringExtra("includeUrl"));
		assertEquals("0/1/0", SdkFixture.counts("102", 1));

		WedoActivity activity = Robolectric.buildActivity(WedoActivity.class, intent).setup().get();
		// The WebView is the first child of the activity's content root, and its shadow records
		// the last URL loaded.
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(ad.getString("operateURL"), shadowOf(webView).getLastLoadedUrl());
	}
}
