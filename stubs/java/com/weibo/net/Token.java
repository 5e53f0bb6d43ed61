// Stand-in for the Sina Weibo SDK's Token: an access token with a secret and an absolute expiry
// time in milliseconds (0 = no expiry); no Weibo server is reached.
package com.weibo.net;

public class Token {
	private String token;
	private String secret;
	private long expiresTime;

	public Token(String token) {
		this(token, "");
	}

	Token(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public String getSecret() {
		return secret;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}

	public long getExpiresTime() {
		return expiresTime;
	}
}
