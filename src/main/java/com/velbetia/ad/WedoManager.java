/*
 * Public entry of the ad SDK. init stores the application context and the requested ad types, then
 * starts the connection through WedoManagerCore. Remote configuration lives in one named
 * SharedPreferences store: LoadRemoteConfig fills it from the server's key/value array and
 * getRemoteConfig reads it back. Ready-event listeners are forwarded to the core instance, and
 * showInterstitialAd chooses between a full-screen ad and the interstitial carousel. init must run
 * before getContext, getRemoteConfig or LoadRemoteConfig, since all three depend on the stored
 * context.
 */
package com.velbetia.ad;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.velbetia.ad.event.SimpleEventListener;
import com.velbetia.ad.task.DownFileThread;
import com.velbetia.ad.utils.Logger;
import com.velbetia.ad.utils.SaveData;
import com.velbetia.ad.view.InterstitialAd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK 对外入口：启动连接、远程配置、广告就绪事件和插屏/全屏广告的显示。
 */
public class WedoManager {
	/** 是否已有插屏广告数据 */
	public static boolean popReady = false;
	/** 应用显示的广告类型：1=banner，2=插屏，4=全屏，可相加 */
	public static int currentAdvType = 0;

	private static final String REMOTE_CONFIG = "lcwx_remote_config";
	private static Context mContext;
	/**
	 * Single shared instance; its downloadMap is read by SilentDownQueue and cleared entry by
	 * entry by DownFileThread.
	 */
	private static final WedoManager connectInstance = new WedoManager();

	/** 正在下载的安装包，以广告ID为键 */
	public final Map<String, DownloadSession> downloadMap = new ConcurrentHashMap<String, DownloadSession>();

	/**
	 * Pairs an app name with the thread downloading its package; DownFileThread removes the entry,
	 * keyed by ad id, when its run ends.
	 */
	public static class DownloadSession {
		public String appName;
		public DownFileThread thread;
	}

	/**
	 * 启动SDK
	 * 
	 * @param advType
	 *            应用显示的广告类型，1=banner，2=插屏，4=全屏，可相加
	 */
	public static void init(Context context, String appId, String appKey, int advType) {
		// Keeps the application context rather than the caller's, so the static field does not
		// hold an Activity beyond its life.
		mContext = context.getApplicationContext();
		currentAdvType = advType;
		WedoManagerCore.requestLcWxConnect(mContext, appId, appKey);
	}

	public static Context getContext() {
		return mContext;
	}

	public static WedoManager getLcwxConnectInstance() {
		return connectInstance;
	}

	/**
	 * 远程配置，未配置的项 getLong 返回 0
	 */
	public static SaveData getRemoteConfig() {
		// Builds a new wrapper on every call, but each one opens the same named preferences, so
		// reads see values committed earlier.
		return new SaveData(mContext, REMOTE_CONFIG);
	}

	/**
	 * 保存服务端下发的配置，每项为 {"key":名称,"value":秒数}
	 */
	public static void LoadRemoteConfig(JSONArray config) {
		SaveData sd = getRemoteConfig();
		for (int i = 0; i < config.length(); i++) {
			JSONObject item = config.optJSONObject(i);
			// Items without a key are skipped; a missing value is stored as 0 by optLong.
			if (item != null && item.has("key")) {
				sd.putLong(item.optString("key"), item.optLong("value"));
			}
		}
	}

	public static void addWedoReadyEventListener(SimpleEventListener onReady) {
		WedoManagerCore.getInstance().addWedoReadyEventListener(onReady);
	}

	public static void removeWedoReadyEventListener(SimpleEventListener onReady) {
		WedoManagerCore.getInstance().removeWedoReadyEventListener(onReady);
	}

	/**
	 * 显示插屏广告
	 * 
	 * @param fullscreen
	 *            true 显示下一个全屏广告，false 显示插屏广告轮播
	 */
	public static void showInterstitialAd(Context context, boolean fullscreen) {
		if (fullscreen) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// This path casts the context to Activity, so callers must pass an Activity; the ad is
			// sized to the full display in pixels.
			new InterstitialAd((Activity) context, dm.widthPixels, dm.heightPixels);
		} else if (popReady) {
			// The carousel opens only when popReady says interstitial data exists; otherwise the
			// call only writes a log line.
			new InterstitialAd(context, android.R.style.Theme_Translucent_NoTitleBar);
		} else {
			Logger.i("showInterstitialAd", "暂无插屏广告");
		}
	}
}
