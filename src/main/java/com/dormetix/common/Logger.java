/*
 * One static flag, false until setLogEnable(true) is called, is checked by d, i and e on every
 * call, so enabling or disabling takes effect for all callers at once.
 */
package com.dormetix.common;

import android.util.Log;

/**
 * Writes to android.util.Log while enabled; silent otherwise.
 */
public class Logger {
	private static boolean sLogEnable = false;

	public static void setLogEnable(boolean enable) {
		sLogEnable = enable;
	}

	public static void d(String tag, String msg) {
		if (sLogEnable) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (sLogEnable) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable t) {
		if (sLogEnable) {
			Log.e(tag, msg, t);
		}
	}
}
