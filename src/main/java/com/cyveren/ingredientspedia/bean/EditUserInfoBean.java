/*
 * Keeps only the user_photo string from a response's "result" object; getString throws if the key
 * is absent.
 */
package com.cyveren.ingredientspedia.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class EditUserInfoBean extends Bean {
	private static final long serialVersionUID = -6709101216053751952L;

	public String user_photo;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		user_photo = result.getJSONObject("result").getString("user_photo");
	}
}
