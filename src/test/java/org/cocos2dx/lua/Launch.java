package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velbetia.ad.utils.AdvDataStorage;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.ActivityServer;
import stubs.AdServer;

/**
 * The program's start (not a test: surefire's default pattern leaves it out, and it asserts
 * nothing). Starts the ad and activity server stand-ins, launches AppActivity as shipped, keeps the
 * main looper running in step with real time for -Dlaunch.seconds (60 by default), prints the app's
 * log, and at the end the ad statistics still to be reported.
 *
 * mvn -q test -Dtest=Launch [-Dlaunch.seconds=90]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		AdServer.start();
		ActivityServer.start();
		long seconds = Long.getLong("launch.seconds", 60);

		Robolectric.buildActivity(AppActivity.class).setup();
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		System.out.println("Statistics still to be reported: "
				+ AdvDataStorage.getAdvJsonObject(new JSONObject()).toString(2));
	}
}
