/*
 * Logs under one fixed tag. Debug and info messages print only in debug builds.
 */
package com.zaldelio.sdk.utils;

import android.util.Log;

import com.zaldelio.sdk.BuildConfig;

/**
 * 功能描述:日志工具类，调试包才输出调试和信息日志
 */
public class LogUtils {
	private static final String TAG = "TBLSdk";

	public static void d(String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void i(String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(TAG, msg);
		}
	}

	public static void e(String msg) {
		// Errors are logged in every build, release included.
		Log.e(TAG, msg);
	}
}
