package com.tencent.android.sdk.common;

import android.util.Log;

import com.tencent.android.sdk.AppInfoConfig;

/**
 * The SDK's log over android.util.Log; dev and debug print only when AppInfoConfig.B_LOG_OPEN.
 */
public class Logger {
	private static final String TAG = "OpenApiSdk";

	public static void dev(String msg) {
		// The same as debug: same tag and same switch.
		debug(TAG, msg);
	}

	public static void debug(String msg) {
		debug(TAG, msg);
	}

	public static void debug(String tag, String msg) {
		if (AppInfoConfig.B_LOG_OPEN) {
			// String.valueOf prints a null msg as "null".
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void error(String msg) {
		// Errors print whatever B_LOG_OPEN says.
		Log.e(TAG, String.valueOf(msg));
	}

	public static void error(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
