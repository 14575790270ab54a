package com.login;

import android.util.Log;

/**
 * Log wrapper of the login screen; a null message (e.g. from e.getMessage()) is logged as "null".
 */
public class Logger {

	private static final String TAG = "GameClient";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	/**
	 * Tags with the caller's simple class name instead of TAG; cls must not be null.
	 */
	public static void e(Class<?> cls, String msg) {
		Log.e(cls.getSimpleName(), String.valueOf(msg));
	}
}
