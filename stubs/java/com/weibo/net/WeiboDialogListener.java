// Stand-in for the Sina Weibo SDK's WeiboDialogListener: the answer of the sign-in, which in the
// stand-in is a small dialog; no Weibo server is reached.
package com.weibo.net;

import android.os.Bundle;

public interface WeiboDialogListener {

	public void onComplete(Bundle values);

	public void onWeiboException(WeiboException e);

	public void onError(DialogError e);

	public void onCancel();
}
