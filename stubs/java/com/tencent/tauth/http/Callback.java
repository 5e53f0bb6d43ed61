// Stand-in for the Tencent open API SDK's Callback: the answer of a sign-in or user-info call;
// no Tencent server is reached.
package com.tencent.tauth.http;

public interface Callback {

	public void onSuccess(Object obj);

	public void onFail(int ret, String msg);
}
