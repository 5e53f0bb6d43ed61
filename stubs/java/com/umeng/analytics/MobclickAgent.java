// Stand-in for the Umeng analytics SDK's MobclickAgent: page timing calls do nothing; no
// analytics server is reached.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
