// Stand-in for the Sina Weibo SDK's AccessToken: the token handed out by the stand-in's sign-in
// dialog; no Weibo server is reached.
package com.weibo.net;

public class AccessToken extends Token {

	public AccessToken(String token, String secret) {
		super(token, secret);
	}

	/**
	 * Sets the expiry to now plus the given number of seconds. A missing or unreadable value
	 * leaves the token without expiry.
	 */
	public void setExpiresTime(String expiresInSeconds) {
		if (expiresInSeconds == null || expiresInSeconds.trim().length() == 0) {
			return;
		}
		try {
			long seconds = Long.parseLong(expiresInSeconds.trim());
			setExpiresTime(System.currentTimeMillis() + seconds * 1000L);
		} catch (NumberFormatException e) {
		}
	}
}
