// Stand-in for the Sina Weibo SDK's Utility: only keeps the authorization header kind it is
// given; no Weibo server is reached.
package com.weibo.net;

public class Utility {
	private static Oauth2AccessTokenHeader authorization;

	public static void setAuthorization(Oauth2AccessTokenHeader header) {
		authorization = header;
	}
}
