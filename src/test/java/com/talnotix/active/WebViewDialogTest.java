package com.talnotix.active;

import static com.velbetia.ad.SdkFixture.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lxd.bwjy.R;
import com.velbetia.ad.SdkFixture;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ActivityServer;
import stubs.AdServer;

/** The event page, opened by the game in AppActivity, with exchanges against the activity server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebViewDialogTest {
	private static final String PAGE = "http://activity-server.example:9448/bwjyAct/index.html";
	private AppActivity activity;

	@Before
	public void start() {
		AdServer.start();
		ActivityServer.start();
		// setup drives create, start and resume, so the SDK init and ad views from onCreate
		// already exist.
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Cleared after setup, so assertions see only the calls made during the test.
		Cocos2dxLuaJavaBridge.calls.clear();
	}

	private void player(String imsi) {
		// The permission is granted so that reading the subscriber id returns the given value
		// instead of failing.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
	}

	private WebViewDialog openPage() {
		WebViewDialog page = new WebViewDialog(activity, PAGE);
		page.show();
		return page;
	}

	/**
	 * Returns null when the dialog shows the offline layout instead of a page.
	 */
	private static WebView webView(Dialog page) {
		return find(page.getWindow().getDecorView(), WebView.class);
	}

	/** Follows a link of the page as the WebView does, and confirms the dialog it opens. */
	private String exchange(WebViewDialog page, String link, String code) throws Exception {
		WebView view = webView(page);
		// Calls the client directly, as the WebView would for a tapped link; the page is expected
		// to open a confirm AlertDialog.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// A null code leaves the dialog's input untouched, for exchanges that take no code.
		if (code != null) {
			find(confirm.getWindow().getDecorView(), EditText.class).setText(code);
		}
		// The toast count is taken before the click, so the wait detects the reply's own toast.
		int toasts = ShadowToast.shownToastCount();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SdkFixture.waitFor("the reply", () -> ShadowToast.shownToastCount() > toasts, 10);
		// The newest toast carries the reply as shown to the player.
		return ShadowToast.getTextOfLatestToast();
	}

	private static String message() {
		// Message of the newest dialog, which is the result box shown after a reward.
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void pageOpensWithTheExitBarOrTheOfflineMessage() {
		WebViewDialog page = openPage();
		assertTrue(page.isShowing());
		assertEquals(PAGE, shadowOf(webView(page)).getLastLoadedUrl());
		ImageButton exit = find(page.getWindow().getDecorView(), ImageButton.class);
		// The exit button must be built from the lcwx_exit drawable.
		assertEquals(R.drawable.lcwx_exit, shadowOf(exit.getDrawable()).getCreatedFromResId());
		exit.performClick();
		assertFalse(page.isShowing());

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the dialog shows offline text and no WebView, but still an exit
		// button.
		shadowOf(cm).setActiveNetworkInfo(null);
		page = openPage();
		assertNull(webView(page));
		assertEquals("连接失败,请检查网络或返回重试", find(page.getWindow().getDecorView(), TextView.class).getText());
		assertNotNull(find(page.getWindow().getDecorView(), ImageButton.class));
	}

	@Test
	public void eggExchangeRewardsTheGame() throws Exception {
		// Gives the device a subscriber id before the page opens.
		player("460001234567890");
		WebViewDialog page = openPage();
		assertEquals("兑换成功", exchange(page, "exchange://1", null));
		// The reward reaches Lua as type 2 with amount 10000.
		assertEquals("[SetActiveInfor(2,10000)]", Cocos2dxLuaJavaBridge.calls.toString());
		assertEquals("您成功兑换了饼干×10000", message());
		// A successful exchange closes the page.
		assertFalse(page.isShowing());
	}

	@Test
	public void codeExchangeRefusesEmptyUsedAndUnknownCodes() throws Exception {
		WebViewDialog page = openPage();
		WebView view = webView(page);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "exchange://2");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming with no code entered shows a refusal toast, and the confirm dialog stays the
		// newest dialog.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs pending main-thread work so the toast is posted; no polling is needed here.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("兑奖码不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(confirm, ShadowDialog.getLatestDialog());

		// The same code succeeds once, is then reported as used, and an unknown code is refused.
		assertEquals("兑换成功", exchange(page, "exchange://2", "BWJY2026A"));
		assertEquals("[SetActiveInfor(2,5000)]", Cocos2dxLuaJavaBridge.calls.toString());
		assertEquals("兑换成功，获得 5000 奖励", message());
		assertEquals("该兑换码已使用", exchange(page, "exchange://2", "BWJY2026A"));
		assertEquals("抱歉，无效兑换码", exchange(page, "exchange://2", "NO-SUCH-CODE"));
		// Only the first, successful exchange reached Lua.
		assertEquals(1, Cocos2dxLuaJavaBridge.calls.size());
	}

	@Test
	public void codeExchangeFailsAndClosesItsProgressWhenTheServerIsDown() throws Exception {
		WebViewDialog page = openPage();
		// The server is stopped after the page has opened, so only the exchange request fails.
		ActivityServer.stop();
		assertEquals("兑换失败,请稍后重试", exchange(page, "exchange://2", "BWJY2026A"));
		// The progress dialog opened for the request must be dismissed when it fails.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Cocos2dxLuaJavaBridge.calls.isEmpty());
	}

	@Test
	public void turntableExchangeRewardsThenFailsWhenNoPrizeIsLeft() throws Exception {
		player("460001234567890");
		// Each exchange opens a fresh page; the second one finds no prize left and gives no
		// reward.
		assertEquals("兑换成功", exchange(openPage(), "exchange://4", null));
		assertEquals("[SetActiveInfor(5,10)]", Cocos2dxLuaJavaBridge.calls.toString());
		assertEquals("兑换失败,暂无奖品可以兑换", exchange(openPage(), "exchange://4", null));
		assertEquals(1, Cocos2dxLuaJavaBridge.calls.size());
	}

	@Test
	public void backGoesBackInHistoryThenCloses() {
		WebViewDialog page = openPage();
		WebView view = webView(page);
		// An ordinary link is loaded in the same WebView.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, PAGE + "?page=2");
		assertEquals(PAGE + "?page=2", shadowOf(view).getLastLoadedUrl());
		// the two pages loaded, as the WebView records them
		shadowOf(view).pushEntryToHistory(PAGE);
		shadowOf(view).pushEntryToHistory(PAGE + "?page=2");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// With history to go back through, Back calls goBack and keeps the dialog open.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(page.isShowing());
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(page.isShowing());
	}
}
