package com.cyveren.lib.oauth20;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cyveren.lib.net.Param;

/**
 * An OAuth 2.0 sign-in: startAuth opens the web screen on the authorize page; the screen returns
 * the redirect URL to the activity's onActivityResult under getRequestCode(), and
 * onAuthorizeCallBack reads the token from it.
 */
public abstract class OAuthObject {

	/**
	 * Utils.openUrl refuses a null token, so calls made with it fail until it is set.
	 */
	public AccessToken accessToken;
	protected Activity activity;
	private String consumerKey;
	private String authorizeUrl;
	private String redirectUrl;
	private int channel;

	/**
	 * The token flow sends only the key; the secret is for the subclass's own calls.
	 */
	public OAuthObject(String consumerKey, String consumerSecret) {
		// consumerSecret is not kept.
		this.consumerKey = consumerKey;
	}

	public void setAuthorize(String authorizeUrl, String redirectUrl) {
		this.authorizeUrl = authorizeUrl;
		this.redirectUrl = redirectUrl;
	}

	/**
	 * The sign-in's channel number, handed to the web screen as "key_oauth_channel".
	 */
	public void setChannel(int channel) {
		this.channel = channel;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void startAuth(Activity activity, Class<? extends OAuthWebViewActivity> webViewActivity) {
		this.activity = activity;
		// getAuthorizeParam must not return null; encodeUrl reads its list.
		String query = Utils.encodeUrl(getAuthorizeParam());
		Intent intent = new Intent(activity, webViewActivity);
		// With no parameters, the URL goes out without "?".
		intent.putExtra(OAuthWebViewActivity.KEY_URL, query.isEmpty() ? authorizeUrl : authorizeUrl + "?" + query);
		// The web screen ends the sign-in on the first page whose URL starts with this.
		intent.putExtra(OAuthWebViewActivity.KEY_REDIRECT_URL, redirectUrl);
		intent.putExtra("key_oauth_channel", channel);
		activity.startActivityForResult(intent, getRequestCode());
	}

	/**
	 * Reads the token from the web screen's result; true when there is one.
	 */
	public abstract boolean onAuthorizeCallBack(int requestCode, int resultCode, Intent data);

	public abstract boolean needSecondaryAuthorize();

	/**
	 * A second step after the token, run off the UI thread.
	 */
	public abstract void onSecondaryAuthorize(Context context);

	protected abstract Param getAuthorizeParam();

	public abstract void saveToken(Context context);

	public abstract void restoreToken(Context context);

	public abstract boolean isSessionKeyValid(Context context);

	public abstract void clearSession(Context context);

	/**
	 * Has to differ from the activity's other request codes, or their results get mixed up.
	 */
	public abstract int getRequestCode();
}
