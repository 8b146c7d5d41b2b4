package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	@BeforeClass
	public static void servers() {
		AdServer.start();
	}

	@Test
	public void startConnectsAndBackKeyShowsExitDialogOrFinishes() throws Exception {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		assertEquals(activity, AppActivity.s_Activity);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
