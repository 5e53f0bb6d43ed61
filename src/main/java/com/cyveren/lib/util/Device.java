/*
 * Lazily made singleton that hands out the telephony service and the display metrics. Both come
 * from the application context stored by the most recent getInstance call, so that call must come
 * before either getter.
 */
package com.cyveren.lib.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class Device {

	private static Device instance;
	private Context context;

	/**
	 * One instance, following the application context it was last given.
	 */
	public static Device getInstance(Context context) {
		if (instance == null) {
			instance = new Device();
		}
		// The context is replaced on every call, so a later caller's application context wins.
		instance.context = context.getApplicationContext();
		return instance;
	}

	public TelephonyManager getTelephonyManager() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public DisplayMetrics getDisplayMetrics() {
		return context.getResources().getDisplayMetrics();
	}
}
