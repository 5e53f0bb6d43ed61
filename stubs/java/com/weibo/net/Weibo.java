// Stand-in for the Sina Weibo SDK's Weibo: signing in is a small dialog where the person types an
// account id and a nickname; no Weibo server is reached.
package com.weibo.net;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyveren.standin.SignInDialog;

/**
 * One instance for the process. authorize shows the sign-in dialog and hands out a fresh random
 * token; the account id and nickname typed are remembered for that token, so that
 * AsyncWeiboRunner can answer users/show.json for it.
 */
public class Weibo {
	public static String SERVER = "https://api.weibo.com/2/";
	/**
	 * Every token gets this fixed lifetime in seconds; the real SDK takes expires_in from the
	 * server's answer.
	 */
	private static final String EXPIRES_IN = "86400";
	private static final Weibo instance = new Weibo();
	private static String appKey = "";

	private Token accessToken;

	private Weibo() {
	}

	public static Weibo getInstance() {
		return instance;
	}

	public static String getAppKey() {
		return appKey;
	}

	/**
	 * Only the key is kept: the stand-in's sign-in needs no secret and no redirect.
	 */
	public void setupConsumerConfig(String consumerKey, String consumerSecret) {
		appKey = consumerKey;
	}

	public void setRedirectUrl(String redirectUrl) {
	}

	/**
	 * Shows the sign-in dialog. OK with an account id answers onComplete with "access_token",
	 * "expires_in", "uid" and "userName"; Cancel answers onCancel.
	 */
	public void authorize(Activity activity, final WeiboDialogListener listener) {
		SignInDialog.show(activity, "新浪微博登录", new SignInDialog.Listener() {
			@Override
			public void onConfirm(String token, String accountId, String nickName) {
				Bundle values = new Bundle();
				values.putString("access_token", token);
				values.putString("expires_in", EXPIRES_IN);
				values.putString("uid", accountId);
				values.putString("userName", nickName);
				listener.onComplete(values);
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}
		});
	}

	/**
	 * Nothing to do: the stand-in's sign-in is a dialog, not an activity.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	public Token getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(Token token) {
		accessToken = token;
	}

	/**
	 * True when a non-empty token is set and its expiry (0 = none) has not passed.
	 */
	public boolean isSessionValid() {
		Token token = accessToken;
		if (token == null || token.getToken() == null || token.getToken().length() == 0) {
			return false;
		}
		long expires = token.getExpiresTime();
		return expires == 0 || System.currentTimeMillis() < expires;
	}
}
