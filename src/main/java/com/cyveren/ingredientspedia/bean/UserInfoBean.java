/*
 * Reads a profile response: the "relationship" integer from "result", then a User built by
 * reflection from "result"."user". It copies the relationship onto that User afterwards, so the
 * User carries the outer value.
 */
package com.cyveren.ingredientspedia.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UserInfoBean extends Bean {

	private static final long serialVersionUID = 268730803784848695L;
	public int relationship = -1;
	public Users.User userBean;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject jsonObject = result.getJSONObject("result");
		relationship = jsonObject.getInt("relationship");
		userBean = ReflectionFactory.create(jsonObject.getJSONObject("user"), Users.User.class);
		// Overwrites whatever reflection may have put in the User's relationship field.
		userBean.relationship = relationship;
	}
}
