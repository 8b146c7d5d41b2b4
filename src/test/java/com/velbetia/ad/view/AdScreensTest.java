/*
 * Opens the SDK's ad screens on AppActivity after SdkFixture has saved AdServer's ads offline, and
 * checks what each screen shows, counts and does on its buttons and timers. The carousel and
 * fullscreen interstitials come from WedoManager.showInterstitialAd, and the exit dialog comes
 * from ExitAd. The badge is a FloatView, the banner an AdView whose image is missing, and the
 * featured-apps window a NineWindow holding a ContentWindow. Counts are read with
 * SdkFixture.counts as "shows/clicks/downloads".
 */
package com.velbetia.ad.view;

import static com.velbetia.ad.SdkFixture.counts;
import static com.velbetia.ad.SdkFixture.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velbetia.ad.SdkFixture;
import com.velbetia.ad.WedoManager;
import com.velbetia.ad.WedoManagerCore;
import com.velbetia.ad.utils.SaveData;
import com.velbetia.ad.utils.SdkUtils;
import com.velbetia.ad.window.ContentWindow;
import com.velbetia.ad.window.NineWindow;
import com.velbetia.ad.window.ScrollLayout;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The ad screens, opened from the app on the ads that the SDK saved from the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {
	/** An ad whose image the ad server no longer has. */
	private static final String GONE = "{\"id\":\"209\",\"advImageURL\":\"http://ad.adserver.example:8890/files/gone.png\"}";
	private AppActivity activity;

	@Before
	public void start() throws Exception {
		SdkFixture.startOfflineWithAds(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/**
	 * Runs only the main-looper tasks already due; unlike SdkFixture.waitFor it moves no clock, so
	 * timed slides and reveals don't fire here.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void carouselPagesSlidesCountsAndCloses() throws Exception {
		WedoManager.showInterstitialAd(activity, false);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With false the carousel opens, one page per type-2 ad; only the page on screen is
		// counted, so 201 has a show and 202 none until the slide.
		assertTrue(dialog instanceof InterstitialAd && dialog.isShowing());
		ScrollLayout pages = find(dialog.getWindow().getDecorView(), ScrollLayout.class);
		assertEquals(3, pages.getChildCount());
		assertEquals("1/0/0", counts("201", 2));

		// waitFor advances the looper with real time until the carousel's own timer reaches page
		// 2, which counts one show of 202.
		SdkFixture.waitFor("the slide to page 2", () -> pages.getCurScreen() == 1, 10);
		assertEquals("1/0/0", counts("202", 2));

		((ViewGroup) pages.getChildAt(1)).getChildAt(1).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void fullscreenTakesAdsInTurnAndRevealsItsCloseButton() throws Exception {
		int[] widths = new int[2];
		for (int i = 0; i < 2; i++) {
			WedoManager.showInterstitialAd(activity, true);
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			ImageView content = (ImageView) dialog.findViewById(1789535533);
			// The bitmap width tells which ad was shown: 720 on the first call and 640 on the
			// second, so successive calls take the type-4 ads in turn.
			widths[i] = ((BitmapDrawable) content.getDrawable()).getBitmap().getWidth();
			View close = ((ViewGroup) content.getParent()).getChildAt(1);
			// The close button starts hidden and must become visible within five seconds of looper
			// time.
			assertEquals(View.GONE, close.getVisibility());
			SdkFixture.waitFor("the close button", () -> close.getVisibility() == View.VISIBLE, 5);
			close.performClick();
			assertFalse(dialog.isShowing());
		}
		assertEquals(720, widths[0]);
		assertEquals(640, widths[1]);
		assertEquals("1/0/0", counts("301", 4));
		assertEquals("1/0/0", counts("302", 4));
	}

	@Test
	public void exitDialogButtonsReachTheListenerAndNoAdsDismiss() throws Exception {
		List<String> calls = new ArrayList<String>();
		ExitAd.LcWxExitListener listener = new ExitAd.LcWxExitListener() {
			@Override
			public void onExit() {
				calls.add("exit");
			}

			@Override
			public void onCancel() {
				calls.add("cancel");
			}

			@Override
			public void onDismiss() {
				calls.add("dismiss");
			}
		};
		// the first ad's image can't be had: it gets no page
		JSONArray ads = new JSONArray().put(new JSONObject(GONE));
		// The three saved type-2 ads follow GONE, and GONE gets no page, so each dialog has three
		// pages: 201, 202 and 203.
		for (int i = 0; i < SdkUtils.getAdvData(2).length(); i++) {
			ads.put(SdkUtils.getAdvData(2).get(i));
		}
		int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
		// Positive then negative: each dialog is turned to page 2, counting a show of 202, and the
		// button reaches onExit or onCancel.
		for (int button : buttons) {
			new ExitAd(activity).showAd(activity, ads, listener);
			idle();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			ScrollLayout pages = find(dialog.getWindow().getDecorView(), ScrollLayout.class);
			assertEquals(3, pages.getChildCount());
			pages.setToScreen(1);
			dialog.getButton(button).performClick();
			idle();
		}
		// An empty list and a list of only GONE leave no pages, and each of these calls reaches
		// only onDismiss, giving the two trailing "dismiss" entries.
		new ExitAd(activity).showAd(activity, new JSONArray(), listener);
		new ExitAd(activity).showAd(activity, new JSONArray().put(new JSONObject(GONE)), listener);

		assertEquals("[exit, cancel, dismiss, dismiss]", calls.toString());
		assertEquals("2/0/0", counts("202", 2));
		// past the slide interval the closed dialogs turn no page
		Thread.sleep(4000);
		idle();
		// No show of 203 means the dismissed dialogs' slide timers never reached page 3, even
		// after the four-second wait.
		assertEquals("0/0/0", counts("203", 2));
	}

	@Test
	public void floatBadgeShowsTheCountAndItsClickOpensTheCarousel() throws Exception {
		// The one-element array lets the listener refer to its own badge: onComplete calls show()
		// on it.
		FloatView[] badge = new FloatView[1];
		badge[0] = new FloatView(activity, new AdShowListener() {
			@Override
			public void onComplete(String tip) {
				badge[0].show();
			}

			@Override
			public void onError(String tip) {
			}
		});
		// The badge attaches only once onComplete has run show(); waitFor runs the looper until
		// then.
		SdkFixture.waitFor("the badge", () -> badge[0].isAttachedToWindow(), 5);
		assertEquals(3, badge[0].interstitialArray.length());
		assertEquals(1, badge[0].getChildCount());

		long now = SystemClock.uptimeMillis();
		// A down and an up two pixels and 50 ms apart make a tap, not a drag, and the tap opens
		// the carousel.
		assertTrue(badge[0].dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 400, 0)));
		badge[0].dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 12, 402, 0));
		idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof InterstitialAd);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		badge[0].hide();
		assertFalse(badge[0].isAttachedToWindow());
	}

	@Test
	public void bannerWithoutItsImageKeepsItsHeightInPortrait() throws Exception {
		// as after the first report, with a banner whose image can't be had
		WedoManagerCore.isUploadInfo = true;
		// With isUploadInfo already set, the banner takes this stored list, which holds only GONE,
		// as its ads.
		new SaveData(activity, "BANNER_INFO").putValue("banner", "[" + GONE + "]");
		AdView banner = new AdView(activity);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(banner);
		banner.showAd();
		SdkFixture.waitFor("the banner", () -> banner.getChildCount() > 0, 10);
		// The banner child keeps a height of 50 in portrait even though its image could not be
		// loaded.
		assertEquals(50, banner.getChildAt(0).getLayoutParams().height);
	}

	@Test
	public void featuredAppsWindowShowsTheViewGiven() {
		ContentWindow view = new ContentWindow(activity);
		// Builder.show() both shows the window and returns it.
		NineWindow dialog = new NineWindow.Builder(activity).setView(view).show();
		idle();
		assertTrue(dialog.isShowing());
		assertTrue(view.isAttachedToWindow());
		assertNotNull(view.getClose());
	}
}
