// Stand-in for the Tencent open API SDK's UserInfo: the nickname typed at sign-in; there is no
// avatar, since nothing was typed for it; no Tencent server is reached.
package com.tencent.tauth.bean;

public class UserInfo {
	private final String nickName;

	public UserInfo(String nickName) {
		this.nickName = nickName;
	}

	public String getNickName() {
		return nickName;
	}

	/** Always null: the stand-in's sign-in asks for no avatar. */
	public String getIcon_100() {
		return null;
	}
}
