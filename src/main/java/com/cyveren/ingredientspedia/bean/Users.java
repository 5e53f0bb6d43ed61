/*
 * Holds the user-list types. UsersBasic parses "result"."users", where each element wraps a "user"
 * object beside a "relationship" integer, into UserBasic beans. User extends UserBasic with
 * profile counts, and cloneTo copies the basic fields onto a User. The outer users list of User
 * has no parse override in this class.
 */
package com.cyveren.ingredientspedia.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Users extends Bean {

	private static final long serialVersionUID = -930524106966139089L;

	public ArrayList<User> users = new ArrayList<User>();

	public static class UsersBasic extends Bean {
		private static final long serialVersionUID = 8875915514644206227L;
		public ArrayList<UserBasic> users = new ArrayList<UserBasic>();

		@Override
		protected void onParseJson(JSONObject result) throws Exception {
			JSONArray array = result.getJSONObject("result").getJSONArray("users");
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				UserBasic userBean = new UserBasic();
				ReflectionFactory.fillProperty(obj.getJSONObject("user"), userBean);
				// Set after reflection, so the element's outer relationship wins. A missing key
				// throws and ends the parse, and the earlier entries stay in the list.
				userBean.relationship = obj.getInt("relationship");
				users.add(userBean);
			}
		}
	}

	public static class UserBasic extends Bean {
		private static final long serialVersionUID = 7019325299134730160L;
		public int user_id;
		public String nick;
		public String user_photo;
		public int followers_count;
		public int following_count;
		public String location;
		public int diaries_count;
		public int point;
		/**
		 * Stays -1 until set. UsersBasic and UserInfoBean both write it after reflection.
		 */
		public int relationship = -1;
		public String user_cover;
		public int verified;
		public boolean isCommonUse;
		/**
		 * 从通讯录同步过来的好友的 名字
		 */
		public String phone_contact_name;
		/** 中文名字 ，包含姓 */
		public String cnFullCharactName;
		/**
		 * 中文名字的首字母
		 */
		public String cnCharactName;

		/**
		 * Copies fields onto an existing User one by one. point, isCommonUse and cnFullCharactName
		 * are not copied, and User-only fields keep their values.
		 */
		public void cloneTo(User user) {
			user.user_id = user_id;
			user.nick = nick;
			user.user_photo = user_photo;
			user.followers_count = followers_count;
			user.following_count = following_count;
			user.location = location;
			user.diaries_count = diaries_count;
			user.relationship = relationship;
			user.user_cover = user_cover;
			user.verified = verified;
			user.phone_contact_name = phone_contact_name;
			user.cnCharactName = cnCharactName;
		}
	}

	public static class User extends UserBasic {
		private static final long serialVersionUID = -8628256895994708444L;
		public String introduction;
		public int recipes_count;
		public int favor_locations_count;
		public int favor_diaries_count;
		public int locations_count;
		public String user_large_photo;
		public String mobile;
        public int footprints_count;
        public int favorites_count;

	}
}
