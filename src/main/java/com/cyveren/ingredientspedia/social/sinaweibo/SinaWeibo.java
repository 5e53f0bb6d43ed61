/*
 * Keeps one Sina Weibo session in static state: the access token lives on the Weibo instance, and
 * the user's id and profile sit in public static fields. saveToken writes the token, secret, user
 * id and expiry to four preference keys, initToken reads them back, and deleteToken clears memory
 * and preferences alike. isTokenCorrect restores from preferences lazily, so nothing needs loading
 * at startup.
 */
package com.cyveren.ingredientspedia.social.sinaweibo;

import android.content.Context;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.weibo.net.Token;
import com.weibo.net.Weibo;

public class SinaWeibo {
	private static Weibo weibo = Weibo.getInstance();
	public static String userId;
	public static String userName;
	public static String password;
	public static String userNick;
	public static String avatarUrl;
	public static String gender;
	public static String location;

	/**
	 * Reloads from preferences only when no token is in memory.
	 */
	public static boolean isTokenCorrect(Context context) {
		if (weibo == null || weibo.getAccessToken() == null) {
			initToken(context);
		}
		return weibo != null && weibo.isSessionValid();
	}

	public static void setToken(Token token) {
		weibo.setAccessToken(token);
	}

	public static void deleteToken(Context context) {
		weibo.setAccessToken(null);
		SharePersistent.getInstance().deletePerference(context, "sina_weibo_token");
		SharePersistent.getInstance().deletePerference(context, "sina_weibo_token_secret");
		SharePersistent.getInstance().deletePerference(context, "sina_weibo_userid");
		SharePersistent.getInstance().deletePerference(context, "sina_weibo_expire");
	}

	/**
	 * Needs a token in memory. The expiry is stored as decimal text, e.g. 3600 becomes "3600",
	 * which initToken parses back with Long.parseLong.
	 */
	public static void saveToken(Context context) {

		Logger.e("--------saveToken----- getExpiresTime(): " + weibo.getAccessToken().getExpiresTime());

		SharePersistent.getInstance().savePerference(context, "sina_weibo_token", weibo.getAccessToken().getToken());
		SharePersistent.getInstance().savePerference(context, "sina_weibo_token_secret", weibo.getAccessToken().getSecret());
		SharePersistent.getInstance().savePerference(context, "sina_weibo_userid", userId);
		SharePersistent.getInstance().savePerference(context, "sina_weibo_expire", weibo.getAccessToken().getExpiresTime()+"");
	}

	/**
	 * Returns the in-memory token, which may be null; preferences are read only when the Weibo
	 * instance is null.
	 */
	public static Token getToken(Context context) {
		if (weibo != null) {
			return weibo.getAccessToken();
		} else {
			initToken(context);
			return weibo.getAccessToken();
		}
	}

	private static void initToken(Context context) {
		if (weibo == null) {
			weibo = Weibo.getInstance();
		}

		String token = SharePersistent.getInstance().getPerference(context, "sina_weibo_token");

		Logger.e("--------initToken---- has token : " + !Tools.isEmptyString(token));

		if (!Tools.isEmptyString(token)) {
			Token accessToken = new Token(token);
			accessToken.setToken(token);
			String expireString = SharePersistent.getInstance().getPerference(context, "sina_weibo_expire");
			Logger.e("expireString: " + expireString);
			// An empty stored expiry keeps the token's default; non-numeric text makes
			// Long.parseLong throw NumberFormatException.
			if (!Tools.isEmptyString(expireString)) {
				accessToken.setExpiresTime(Long.parseLong(expireString));
			}
			
			setToken(accessToken);

			userId = SharePersistent.getInstance().getPerference(context, "sina_weibo_userid");
		}
	}
}
