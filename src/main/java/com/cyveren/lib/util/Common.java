/*
 * Reads the MAC address from the Wi-Fi connection info, using the application context's
 * WifiManager.
 */
package com.cyveren.lib.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public class Common {

	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}
}
