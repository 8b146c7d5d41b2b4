/*
 * Reads device and app values for the game, returning an empty string or 0 instead of throwing.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public class TelephoneUtils {

	/**
	 * SIM 卡的 IMSI，无卡或无权限时为空串
	 */
	public static String getIMSI(Context context) {
		// Any failure, such as a SecurityException when READ_PHONE_STATE is not granted, yields an
		// empty string.
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = telephonyManager.getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 应用 AndroidManifest 中 key 对应的整数 meta-data，读取不到时为 0
	 */
	public static int getChannelID(Activity activity, String key) {
		// A missing meta-data bundle ends in the catch, and a missing key gets getInt's default;
		// both give 0.
		try {
			ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(
					activity.getPackageName(), PackageManager.GET_META_DATA);
			return appInfo.metaData.getInt(key);
		} catch (Exception e) {
			return 0;
		}
	}
}
