package com.cyveren.webapi.bean;

/**
 * For calls whose answer carries nothing the caller reads; only success or failure counts.
 */
public class SimpleBean extends Bean {

	/**
	 * The id is fixed for the same reason as in Bean.
	 */
	private static final long serialVersionUID = 1L;
}
