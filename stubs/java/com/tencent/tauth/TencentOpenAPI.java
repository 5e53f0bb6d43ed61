// Stand-in for the Tencent open API SDK's TencentOpenAPI: signing in is a small dialog where the
// person types an account id and a nickname; no Tencent server is reached.
package com.tencent.tauth;

import android.app.Activity;
import android.os.Bundle;

import com.cyveren.standin.SignInDialog;
import com.tencent.tauth.bean.UserInfo;
import com.tencent.tauth.http.Callback;

public class TencentOpenAPI {

	/**
	 * Shows the sign-in dialog. OK with an account id answers onSuccess with a Bundle holding
	 * "access_token" (fresh, random) and "openid" (the typed id); Cancel answers onFail(-1, "cancel").
	 */
	public static void auth(Activity activity, String appId, final Callback callback) {
		SignInDialog.show(activity, "QQ登录", new SignInDialog.Listener() {
			@Override
			public void onConfirm(String token, String accountId, String nickName) {
				Bundle values = new Bundle();
				values.putString("access_token", token);
				values.putString("openid", accountId);
				callback.onSuccess(values);
			}

			@Override
			public void onCancel() {
				callback.onFail(-1, "cancel");
			}
		});
	}

	/**
	 * Answers on a new background thread: onSuccess(UserInfo) with the typed nickname when the
	 * token and openid belong to one sign-in, else onFail.
	 */
	public static void userInfo(final String accessToken, final String appId, final String openId,
			final Callback callback) {
		new Thread() {
			@Override
			public void run() {
				String[] session = SignInDialog.session(accessToken);
				if (session == null || !session[0].equals(openId)) {
					callback.onFail(-1, "no valid session");
				} else {
					callback.onSuccess(new UserInfo(session[1]));
				}
			}
		}.start();
	}
}
