package com.cyveren.lib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Log helper; DEBUG follows the manifest's debuggable flag once setConfig has run.
 */
public class Logger {

	private static final String TAG = "cyveren";

	/**
	 * This stays false until setConfig runs, so logging before that behaves as in a release build.
	 */
	public static boolean DEBUG = false;

	public static void setConfig(Context context) {
		DEBUG = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void e(String msg) {
		// A null message is logged as "null" instead of failing.
		Log.e(TAG, String.valueOf(msg));
	}

	public static void w(Throwable e) {
		Log.w(TAG, e);
	}
}
