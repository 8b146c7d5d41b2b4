package com.velbetia.ad.view;

import static com.velbetia.ad.SdkFixture.counts;
import static com.velbetia.ad.SdkFixture.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;

import com.velbetia.ad.SdkFixture;
import com.velbetia.ad.utils.SaveData;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

/** The banner that AppActivity places along the bottom. */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

	/** The width of the banner image shown, 0 for none. */
	private static int shownWidth(AdView banner) {
		Drawable image = banner.getChildCount() == 0 ? null : banner.getChildAt(0).getBackground();
		return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() != null
				? ((BitmapDrawable) image).getBitmap().getWidth() : 0;
	}

	@Test
	public void bannerShowsRotatesCountsAndCloses() throws Exception {
		AdServer.start();
		// the config kept from an earlier start: connect after one second
		new SaveData(RuntimeEnvironment.getApplication(), "lcwx_remote_config").putLong("showDelaySecond", 1);
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		AdView banner = find(activity.getWindow().getDecorView(), AdView.class);

		SdkFixture.waitFor("the first banner", () -> shownWidth(banner) == 640, 15);
		assertEquals("1/0/0", counts("101", 1));
		SdkFixture.waitFor("the second banner", () -> shownWidth(banner) == 600, 10);
		assertEquals("1/0/0", counts("102", 1));

		// taken off the screen with the next slide pending, it shows no more banners
		SdkFixture.waitFor("the next slide's timer", () -> banner.timer != null, 5);
		ViewGroup parent = (ViewGroup) banner.getParent();
		parent.removeView(banner);
		Thread.sleep(6000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/0/0", counts("101", 1));
		parent.addView(banner);

		banner.getChildAt(1).performClick();
		assertEquals(0, banner.getChildCount());
	}
}
