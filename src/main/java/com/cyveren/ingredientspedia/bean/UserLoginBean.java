/*
 * Fills the logged-in account's fields by reflection from the user object of a response. It
 * accepts both "result"."user" and a bare "result". If the nested "user" lookup throws, the
 * "result" object itself is used, and if that is missing too, the exception propagates.
 */
package com.cyveren.ingredientspedia.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UserLoginBean extends Bean {

	private static final long serialVersionUID = -9198545035276586707L;
	public String nick;
	public int verified;
	public int following_count;
	public String location;
	public int followers_count;
	public String user_cover;
	public int gender;
	public int diaries_count;
	public String user_photo;
	public String user_id;
	public String user_large_photo;
	public String email;
	public String mobile;
	public int setted_email;
	public int recipes_count;

	public String sign;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject user;
		try {
			user = result.getJSONObject("result").getJSONObject("user");
		} catch (Exception e) {
			user = result.getJSONObject("result");
		}
		ReflectionFactory.fillProperty(user, this);
	}
}
