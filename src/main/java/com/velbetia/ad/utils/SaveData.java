/*
 * Wraps one private named SharedPreferences file with long and string accessors; each write uses
 * commit, so it is stored synchronously before the call returns.
 */
package com.velbetia.ad.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按名称保存的本地数据（SharedPreferences）。
 */
public class SaveData {
	public SharedPreferences sp;

	public SaveData(Context context, String name) {
		sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public long getLong(String key) {
		// A missing key reads as 0, so a stored 0 and an absent key look the same.
		return sp.getLong(key, 0);
	}

	public void putLong(String key, long value) {
		sp.edit().putLong(key, value).commit();
	}

	/**
	 * 不存在时返回 null
	 */
	public String getValue(String key) {
		return sp.getString(key, null);
	}

	public void putValue(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public void clear() {
		sp.edit().clear().commit();
	}
}
