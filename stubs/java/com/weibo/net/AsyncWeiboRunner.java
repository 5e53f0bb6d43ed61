// Stand-in for the Sina Weibo SDK's AsyncWeiboRunner: answers users/show.json for the signed-in
// person from what was typed at sign-in; every other request fails with WeiboException; no Weibo
// server is reached.
package com.weibo.net;

import android.content.Context;

import com.cyveren.standin.SignInDialog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context and HTTP method passed to request are ignored here, while the real runner sends the
 * request with that method. users/show.json is answered only when the access_token in the
 * parameters equals the Weibo object's current token and that session is valid.
 */
public class AsyncWeiboRunner {
	private final Weibo weibo;

	public AsyncWeiboRunner(Weibo weibo) {
		this.weibo = weibo;
	}

	/**
	 * Answers on a new background thread.
	 */
	public void request(final Context context, final String url, final WeiboParameters params,
			final String httpMethod, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(answer(url, params));
				} catch (WeiboException e) {
					listener.onError(e);
				}
			}
		}.start();
	}

	private String answer(String url, WeiboParameters params) throws WeiboException {
		if (url == null || !url.endsWith("users/show.json")) {
			throw new WeiboException("not reachable in the stand-in: " + url);
		}
		Token current = weibo.getAccessToken();
		String token = params == null ? null : params.getValue("access_token");
		if (!weibo.isSessionValid() || token == null || !token.equals(current.getToken())) {
			throw new WeiboException("no valid session");
		}
		String[] session = SignInDialog.session(token);
		if (session == null) {
			throw new WeiboException("no valid session");
		}
		try {
			JSONObject user = new JSONObject();
			try {
				user.put("id", Long.parseLong(session[0]));
			} catch (NumberFormatException e) {
				user.put("id", session[0]);
			}
			user.put("idstr", session[0]);
			user.put("name", session[1]);
			user.put("screen_name", session[1]);
			return user.toString();
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage());
		}
	}

	public static interface RequestListener {

		public void onComplete(String response);

		public void onIOException(IOException e);

		public void onError(WeiboException e);
	}
}
