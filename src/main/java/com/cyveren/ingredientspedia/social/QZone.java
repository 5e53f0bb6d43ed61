package com.cyveren.ingredientspedia.social;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.http.Callback;

/**
 * The QQ (QZone) session for the whole process: auth signs in through the Tencent SDK and keeps
 * the token and openid, which getUserInfo uses later.
 */
public class QZone {
	private static final String APP_ID = "YOUR_QQ_APP_ID";
	/**
	 * One instance for the whole process.
	 */
	private static QZone instance;
	private Context context;
	public String mOpenId;
	public String mAccessToken;

	public static interface OAuthListener {
		public void onCompelete();

		public void onFailed();
	}

	private QZone() {
	}

	/**
	 * Keeps the latest context given; it has to be an Activity for auth to show the sign-in.
	 */
	public static synchronized QZone getInstance(Context context) {
		if (instance == null) {
			instance = new QZone();
		}
		instance.context = context;
		return instance;
	}

	/**
	 * On success, mAccessToken and mOpenId are set before listener.onCompelete runs; a cancelled
	 * or failed sign-in calls listener.onFailed.
	 */
	public void auth(final OAuthListener listener) {
		// Throws ClassCastException here unless the latest getInstance call passed an Activity.
		TencentOpenAPI.auth((Activity) context, APP_ID, new Callback() {
			@Override
			public void onSuccess(Object obj) {
				Bundle values = (Bundle) obj;
				// A failed or cancelled sign-in leaves the earlier token and openid in place.
				mAccessToken = values.getString("access_token");
				mOpenId = values.getString("openid");
				listener.onCompelete();
			}

			@Override
			public void onFail(int ret, String msg) {
				listener.onFailed();
			}
		});
	}

	public void getUserInfo(Callback callback) {
		// Before the first successful auth, both values are null.
		TencentOpenAPI.userInfo(mAccessToken, APP_ID, mOpenId, callback);
	}
}
