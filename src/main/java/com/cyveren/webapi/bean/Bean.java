package com.cyveren.webapi.bean;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Base of every answer the server sends; Protocol hands the whole answer JSON to onParseJson.
 */
public class Bean implements Serializable {

	/**
	 * The id is fixed so that beans serialized into Intent extras stay readable as the class
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Does nothing by default, for beans that are filled field by field through ReflectionFactory.
	 */
	protected void onParseJson(JSONObject result) throws Exception {
	}
}
