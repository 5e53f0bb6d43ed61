// Stand-in for the Sina Weibo SDK's WeiboException: the error every Weibo call that the
// stand-in cannot answer fails with; no Weibo server is reached.
package com.weibo.net;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
