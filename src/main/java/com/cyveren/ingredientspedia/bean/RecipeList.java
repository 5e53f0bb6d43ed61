/*
 * Parses a response's "result"."recipes" array into Recipe beans and defines the parts a recipe
 * holds: ingredient lines, steps and tags. Recipe.onParseJson accepts either a bare recipe object
 * or one wrapped as "result"."recipe". It fills scalar fields by reflection and normalises the
 * image paths. It then reads the "major", "minor", "cookstep" and "tags" arrays, each in its own
 * try, so a missing or malformed array leaves only that list short or empty. RecipeStep derives a
 * thumbnail path when a step has none.
 */
package com.cyveren.ingredientspedia.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Comment;

public class RecipeList extends Bean {

	private static final long serialVersionUID = 5415635098002551584L;

	public ArrayList<Recipe> recipes = new ArrayList<Recipe>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		// List elements are passed bare, so inside Recipe the wrapper lookup throws and the
		// element itself is used.
		JSONArray jsonArray = result.getJSONObject("result").getJSONArray("recipes");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			Recipe recipe = new Recipe();
			recipe.onParseJson(jsonObj);
			recipes.add(recipe);
		}
	}

	public static class Recipe extends Bean {
		private static final long serialVersionUID = -5874179862173446589L;

		public String image, time, cook_time, title, photo_path, cookstory, tips, thumb_path, author_photo,
						cook_difficulty, create_time, modify_time, author, author_id, qq_weibo_nick, weibo_nick,
						renren_nick, qzone_nick;
		public int cook_id, thumb_height, clicks, author_verified;
		/**
		 * 主料
		 */
		public ArrayList<Major> major = new ArrayList<Major>();

		/**
		 * 辅料
		 */
		public ArrayList<Major> minor = new ArrayList<Major>();

		public String majorText = "", minorText = "";

		/**
		 * 食谱收藏数
		 */
		public int favo_counts = -1;

		/**
		 * 收藏状态
		 */
		public int collect_status = -1;

		/**
		 * 评论数量
		 */
		public int comments_count = -1;

		/** 菜谱标签 */
		public ArrayList<Tag> tags = new ArrayList<Tag>();

		/**
		 * 做法
		 */
		public ArrayList<RecipeStep> steps = new ArrayList<RecipeStep>();

		/**
		 * 最新评论
		 */
		public ArrayList<Comment> recents = new ArrayList<Comment>();

		/**
		 * 热门评论
		 */
		public ArrayList<Comment> olds = new ArrayList<Comment>();

		/**
		 * Appends a space after every tag, so tags "a" and "b" give "a b "; an empty list gives
		 * "". A null text is appended as "null".
		 */
		public String getTags() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < tags.size(); i++) {
				String tag = tags.get(i).text;
				sb.append(tag);
				sb.append(" ");
			}
			return sb.toString();
		}

		/**
		 * Skips titles that Tools.isEmptyString rejects, trims the rest and ends each with a
		 * space, so [" rice ", ""] gives "rice ".
		 */
		public String getMajorToString() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < major.size(); i++) {
				if (!Tools.isEmptyString(major.get(i).title)) {
					sb.append(major.get(i).title.trim());
					sb.append(" ");
				}
			}
			return sb.toString();
		}

		/**
		 * Same joining rule as getMajorToString, applied to the minor list.
		 */
		public String getMinorToString() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < minor.size(); i++) {
				if (!Tools.isEmptyString(minor.get(i).title)) {
					sb.append(minor.get(i).title.trim());
					sb.append(" ");
				}
			}
			return sb.toString();
		}

		@Override
		protected void onParseJson(JSONObject jsonObj) throws Exception {
			// A single-recipe response wraps the object under "result"."recipe" and replaces
			// jsonObj. For a list element the lookup throws, the exception is ignored, and jsonObj
			// stays as given.
			try {
				JSONObject recipeObj = jsonObj.getJSONObject("result").getJSONObject("recipe");
				if (recipeObj != null) {
					jsonObj = recipeObj;
				}
			} catch (Exception e) {
			}
			ReflectionFactory.fillProperty(jsonObj, this);
			// The literal text "null" is cleared to an empty story.
			if (null != cookstory && cookstory.equals("null")) {
				cookstory = "";
			}
			// 兼容 下图片字段
			if (Tools.isEmptyString(photo_path) || Tools.isEmptyString(thumb_path)) {
				// When either path is empty, both are taken from image: the thumbnail keeps it as
				// is, and the full photo drops every "170_", so .../170_a.jpg gives .../a.jpg.
				// With no image, both paths stay as parsed.
				if (image != null) {
					thumb_path = image;
					photo_path = image.replace("170_", "");
				}
			}
			// 缩略图统一使用170_尺寸
			if (!Tools.isEmptyString(thumb_path))
				thumb_path = thumb_path.replace("125_", "170_");
			// Entries added before a failure stay in the list; later entries are lost, and the
			// exception is swallowed.
			try {
				JSONArray major = jsonObj.getJSONArray("major");
				for (int i = 0; i < major.length(); i++) {
					JSONObject obj = major.getJSONObject(i);
					Major m = new Major();
					ReflectionFactory.fillProperty(obj, m);
					this.major.add(m);
				}
			} catch (Exception e) {
			}
			// Minor lines reuse the Major type and are filled the same way.
			try {
				JSONArray minor = jsonObj.getJSONArray("minor");
				for (int i = 0; i < minor.length(); i++) {
					JSONObject obj = minor.getJSONObject(i);
					Major m = new Major();
					ReflectionFactory.fillProperty(obj, m);
					this.minor.add(m);
				}
			} catch (Exception e) {
			}

			// Steps keep array order. A step is dropped only when both its image and its content
			// are empty, and a throwing step ends the loop.
			try {
				JSONArray childrenArray = jsonObj.getJSONArray("cookstep");
				for (int i = 0; i < childrenArray.length(); i++) {
					JSONObject childObj = childrenArray.getJSONObject(i);
					RecipeStep step = new RecipeStep();
					step.onParseJson(childObj);
					if (!Tools.isEmptyString(step.image) || !Tools.isEmptyString(step.content)) {
						steps.add(step);
					}
				}
			} catch (Exception e) {
				Logger.w(e);
			}
			try {
				JSONArray childrenArray = jsonObj.getJSONArray("tags");
				for (int i = 0; i < childrenArray.length(); i++) {
					JSONObject childObj = childrenArray.getJSONObject(i);
					// Runs last, so a failure here cannot affect the fields read earlier.
					Tag tag = ReflectionFactory.create(childObj, Tag.class);
					tags.add(tag);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * One cooking step. compareTo orders steps by position, and the local_* and upload fields are
	 * not read by parsing.
	 */
	public static class RecipeStep extends Bean implements Comparable<RecipeStep> {

		private static final long serialVersionUID = -2627996271393856592L;

		public int position;

		public String content;

		public String image;

		public String thumb;

		public long local_id;

		public long recipe_local_id;

		public int upload_state;

		public String local_path;

		public long last_modify_image_time;

		/**
		 * The id is the current wall-clock time in milliseconds since the epoch.
		 */
		public static long buildLocalId() {
			return System.currentTimeMillis();
		}

		@Override
		protected void onParseJson(JSONObject result) throws Exception {
			// position is required; a step without content or image keeps it empty.
			position = result.getInt("position");
			content = result.optString("content");
			image = result.optString("image");
			try {
				thumb = result.getString("thumb");
			} catch (Exception e) {
				Logger.w(e);

				if (Tools.isEmptyString(image)) {
					return;
				}
				String stepImg = image;
				int end = stepImg.lastIndexOf("/") + 1;
				String sub = stepImg.substring(0, end);
				thumb = stepImg.replace(sub, sub + "120_");
			}
			// 步骤缩略图统一使用140_尺寸
			thumb = thumb.replace("120_", "140_");
		}

		@Override
		public int compareTo(RecipeStep another) {
			// Returns 1, -1 or 0, so sorting puts lower positions first; equal positions compare
			// as 0.
			return (another.position < this.position) ? 1 : ((another.position > this.position) ? -1 : 0);
		}
	}

	/**
	 * The text constructor sets id to -1. The no-argument form leaves id at 0 and name null.
	 * children allows nesting.
	 */
	public static class Ingredient extends Bean {
		private static final long serialVersionUID = 4417147950826947579L;

		public String name;

		public int id;

		public ArrayList<Ingredient> children = new ArrayList<Ingredient>();

		public Ingredient(String text) {
			id = -1;
			name = text;
		}

		public Ingredient() {
		}
	}

	/**
	 * Only the no-argument constructor leaves text null. toString prints text and the deprecated
	 * count, such as "spicy : 0".
	 */
	public static class Tag extends Bean {
		private static final long serialVersionUID = 5354447334320988050L;

		public String text;
		public int tagged;
		@Deprecated
		public int count;

		public Tag(String text) {
			this.text = text;
		}

		public Tag() {
		}

		@Override
		public String toString() {
			return text + " : " + count;
		}
	}

	/**
	 * One ingredient line, used for both the major and the minor lists. checked starts at 0 and
	 * type at -1. toString joins title and note with a space and prints "null" for either one that
	 * is unset.
	 */
	public static class Major extends Bean {
		private static final long serialVersionUID = -4799730942451565704L;
		public Ingredient ingredient;
		public String title;
		public String note;
		public int checked = 0;
		public int type = -1;

		@Override
		public String toString() {
			return title + " " + note;
		}
	}
}
