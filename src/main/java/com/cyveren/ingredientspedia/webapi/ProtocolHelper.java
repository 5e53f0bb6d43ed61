package com.cyveren.ingredientspedia.webapi;

import com.cyveren.lib.net.Param;
import com.cyveren.lib.util.Tools;

import java.util.UUID;

public class ProtocolHelper {

	/**
	 * Adds "sign_ran", a random value, and "code", the MD5 of the URL, the other parameters in
	 * ascending order and sign_ran; returns the same Param.
	 */
	public static Param signParam(String url, Param p) {
		// Earlier signature values are dropped so that re-signing doesn't hash them into the new
		// code.
		p.remove("sign_ran");
		p.remove("code");
		// Thirty-two hex characters, new on each call, so two equal requests get different codes.
		String ran = UUID.randomUUID().toString().replace("-", "");
		String code = Tools.MD5encode(url + p.toAscString() + ran);
		p.append("sign_ran", ran);
		p.append("code", code);
		return p;
	}
}
