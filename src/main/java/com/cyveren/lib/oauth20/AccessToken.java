package com.cyveren.lib.oauth20;

/**
 * An OAuth 2.0 access token and the time it expires.
 */
public class AccessToken {

	private String token;
	private long expiresIn;

	public AccessToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	/**
	 * @param expiresIn seconds from now, as the authorize redirect gives it; unreadable leaves 0
	 */
	public void setExpiresIn(String expiresIn) {
		try {
			// Becomes an absolute time. For example, "3600" read at t gives t + 3600000. A null or
			// non-numeric value falls to 0.
			this.expiresIn = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		} catch (NumberFormatException e) {
			this.expiresIn = 0;
		}
	}

	/**
	 * @return the expiry time in milliseconds, 0 when unknown
	 */
	public long getExpiresIn() {
		return expiresIn;
	}
}
