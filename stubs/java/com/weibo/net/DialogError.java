// Stand-in for the Sina Weibo SDK's DialogError: the type of a sign-in dialog failure; the
// stand-in's sign-in dialog never reports one.
package com.weibo.net;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
