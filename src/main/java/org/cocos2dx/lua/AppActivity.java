/*
 * Game Activity that starts the ad SDK with all three ad types, puts an AdView at the bottom of a
 * RelativeLayout and builds a FloatView, whose load result decides whether the badge shows. A
 * ready listener, registered in onCreate and removed in onDestroy, rebuilds the float view on the
 * UI thread until one has been shown. Back opens an exit ad, and both of its outcomes finish the
 * Activity. SetActiveInfor passes a reward string to a Lua global function of the same name.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.velbetia.ad.WedoManager;
import com.velbetia.ad.event.SimpleEventListener;
import com.velbetia.ad.utils.SdkUtils;
import com.velbetia.ad.view.AdShowListener;
import com.velbetia.ad.view.AdView;
import com.velbetia.ad.view.ExitAd;
import com.velbetia.ad.view.FloatView;

import java.util.EventObject;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * 游戏启动 Activity：启动广告SDK，底部显示横幅广告，广告就绪后显示悬浮角标，返回键显示退出广告。
 */
public class AppActivity extends Activity {
	private static final String APP_ID = "1001";
	private static final String APP_KEY = "bwjy-android";
	/** 1=banner，2=插屏，4=全屏 */
	private static final int ADV_TYPES = 1 | 2 | 4;

	/**
	 * Static handle to the most recently created instance, set in onCreate.
	 */
	public static AppActivity s_Activity;

	private FloatView floatView;
	private boolean floatShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		s_Activity = this;
		// The SDK is started before any of the ad views below are built.
		WedoManager.init(this, APP_ID, APP_KEY, ADV_TYPES);

		RelativeLayout layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The banner is pinned to the bottom edge at full width and its own height.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.addView(new AdView(this), params);
		setContentView(layout);

		// First attempt at the badge; the ready listener retries after later ready events.
		createFloatView();
		WedoManager.addWedoReadyEventListener(readyListener);
	}

	/**
	 * 悬浮角标只显示已缓存图片的插屏广告，未显示时每次广告就绪后重新加载
	 */
	private void createFloatView() {
		floatView = new FloatView(this, new AdShowListener() {
			@Override
			public void onComplete(String tip) {
				// The badge is shown only after the float view reports that its ad loaded.
				floatView.show();
				// Stops the ready listener from building more float views.
				floatShown = true;
				Log.i("AppActivity", "float badge shown");
			}

			@Override
			public void onError(String tip) {
			}
		});
	}

	private SimpleEventListener readyListener = new SimpleEventListener() {
		@Override
		public <E extends EventObject> void eventCallback(E e) {
			// Hops onto the UI thread, since the listener builds views.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Skips the rebuild once a badge is up or while the Activity is finishing.
					if (!floatShown && !isFinishing()) {
						createFloatView();
					}
				}
			});
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The exit ad uses the data from SdkUtils.getAdvData(2); both exit and dismiss close
			// the game.
			new ExitAd(this).showAd(this, SdkUtils.getAdvData(2), new ExitAd.LcWxExitListener() {
				@Override
				public void onExit() {
					finish();
				}

				@Override
				public void onDismiss() {
					finish();
				}
			});
			// Back is consumed, so the Activity closes only through the exit ad's callbacks.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Unregistered first, so no ready event can rebuild the badge during teardown.
		WedoManager.removeWedoReadyEventListener(readyListener);
		if (floatView != null) {
			floatView.hide();
		}
		super.onDestroy();
	}

	/**
	 * 把活动奖励（道具类型、数量）交给游戏的 Lua 脚本
	 */
	public static void SetActiveInfor(String type, String number) {
		// The two values are joined with a comma: type 2 and number 10000 become "2,10000".
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("SetActiveInfor", type + "," + number);
	}
}
