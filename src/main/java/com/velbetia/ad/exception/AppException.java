/*
 * A failed request, carrying either an HTTP status or an underlying exception; it is built only
 * through three static factories, so each message starts with a fixed prefix.
 */
package com.velbetia.ad.exception;

/**
 * 请求异常：HTTP 状态错误、请求出错或网络错误。
 */
public class AppException extends Exception {

	private AppException(String message, Exception cause) {
		super(message, cause);
	}

	public static AppException http(int code) {
		// A status-only failure has no cause attached.
		return new AppException("http status " + code, null);
	}

	public static AppException http(Exception e) {
		return new AppException("http error: " + e, e);
	}

	public static AppException network(Exception e) {
		return new AppException("network error: " + e, e);
	}
}
