/*
 * Checked error from Utils.openUrl: a failed connection or missing token.
 */
package com.cyveren.lib.oauth20;

public class OAuth20Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public OAuth20Exception(String message) {
		super(message);
	}
}
