/*
 * Checks that AppActivity sets s_Activity, starts the SDK and handles the back key: before any
 * connect, back finishes the activity at once, and after one it shows the exit dialog. A kept
 * five-second connect delay lets the first activity finish before any connect. The second activity
 * waits for the saved ads and checks that AdServer saw one device. Back then opens an AlertDialog
 * of three pages, whose positive button finishes the activity.
 */
package org.cocos2dx.lua;

import static com.velbetia.ad.SdkFixture.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.velbetia.ad.SdkFixture;
import com.velbetia.ad.utils.SaveData;
import com.velbetia.ad.utils.SdkUtils;
import com.velbetia.ad.window.ScrollLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Test
	public void startConnectsTheSdkAndBackShowsTheExitDialogOrFinishes() throws Exception {
		AdServer.start();
		// the config kept from an earlier start: connect after five seconds, well after the first start
		new SaveData(RuntimeEnvironment.getApplication(), "lcwx_remote_config").putLong("showDelaySecond", 5);

		AppActivity first = Robolectric.buildActivity(AppActivity.class).setup().get();
		assertSame(first, AppActivity.s_Activity);
		// This press comes inside the five-second delay, before any ads are saved, and finishes
		// the activity at once.
		first.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(first.isFinishing());

		AppActivity second = Robolectric.buildActivity(AppActivity.class).setup().get();
		SdkFixture.waitFor("the connect and report", () -> SdkUtils.getAdvData(2).length() == 3, 15);
		// Two starts yield one device on AdServer: the first activity finished before its connect.
		assertEquals(1, SdkFixture.adServerTotals().getInt("devices"));
		second.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals(3, find(exit.getWindow().getDecorView(), ScrollLayout.class).getChildCount());
		// Back now opens the dialog instead of finishing, and only its positive button finishes
		// the activity.
		assertFalse(second.isFinishing());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(second.isFinishing());
	}
}
