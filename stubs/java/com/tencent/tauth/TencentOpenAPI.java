// Stand-in for the Tencent open API SDK's TencentOpenAPI: signing in is a small dialog where the
// person types an account id and a nickname; no Tencent server is reached.
package com.tencent.tauth;

import android.app.Activity;
import android.os.Bundle;

import com.cyveren.standin.SignInDialog;
import com.tencent.tauth.bean.UserInfo;
import com.tencent.tauth.http.Callback;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TencentOpenAPI {
	/** token -> { openid, nickname } of every sign-in done in this process. */
	private static final Map<String, String[]> sessions = new ConcurrentHashMap<String, String[]>();

	/**
	 * Shows the sign-in dialog. OK with an account id answers onSuccess with a Bundle holding
	 * "access_token" (fresh, random) and "openid" (the typed id); Cancel answers onFail(-1, "cancel").
	 */
	public static void auth(Activity activity, String appId, final Callback callback) {
		SignInDialog.show(activity, "QQ登录", new SignInDialog.Listener() {
			@Override
			public void onConfirm(String accountId, String nickName) {
				String token = UUID.randomUUID().toString().replace("-", "");
				sessions.put(token, new String[] { accountId, nickName });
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
				String[] session = accessToken == null ? null : sessions.get(accessToken);
				if (session == null || !session[0].equals(openId)) {
					callback.onFail(-1, "no valid session");
				} else {
					callback.onSuccess(new UserInfo(session[1]));
				}
			}
		}.start();
	}
}
