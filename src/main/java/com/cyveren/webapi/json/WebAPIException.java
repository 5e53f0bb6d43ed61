package com.cyveren.webapi.json;

/**
 * The server answered but refused the call; the message is the server's own text for the user.
 */
public class WebAPIException extends Exception {

	/**
	 * Exception is Serializable, so the id is kept fixed like the beans' ids.
	 */
	private static final long serialVersionUID = 1L;

	public WebAPIException(String message) {
		super(message);
	}
}
