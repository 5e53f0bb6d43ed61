/*
 * Plain data bean for a Weibo user profile; getUserInfo fills it from a users/show JSON response
 * through ReflectionFactory and reads its name, gender and location.
 */
package com.cyveren.ingredientspedia.social.sinaweibo;

import com.cyveren.webapi.bean.Bean;

public class UserMessage extends Bean {
	private static final long serialVersionUID = -2471017528309476436L;
	public String id;
	public String screen_name;
	public String name;
	public int province;
	public int city;
	public String location;
	public String url;
	public String profile_image_url;
	public String domain;
	public String gender;
	public int followers_count;
	public int friends_count;
	public int statuses_count;
	public int favourites_count;
	public String created_at;
	public String avatar_large;

}
