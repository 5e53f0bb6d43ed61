/*
 * Keeps the "userid" string from a response's "result" object; a missing key makes getString throw
 * and the parse fail.
 */
package com.cyveren.ingredientspedia.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UserRegistBean extends Bean {

	private static final long serialVersionUID = 4447014503282963711L;
	public String userid;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		userid = result.getJSONObject("result").getString("userid");
	}

}
