/*
 * Thin static wrappers over android.util.Log at info and error level, defaulting to the lcwx tag
 * when none is given.
 */
package com.velbetia.ad.utils;

import android.util.Log;

/**
 * SDK 日志输出，消息为 null 时输出 "null"。
 */
public class Logger {
	private static final String TAG = "lcwx";

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
