/*
 * Loads the category list from a bundled raw JSON resource and keeps it in one static list shared
 * by all callers. getCategories runs init whenever the list is empty. init reads result.categories
 * and maps each element to CategoryList.Category through ReflectionFactory.
 */
package com.cyveren.ingredientspedia;

import android.content.Context;

import com.cyveren.ingredientspedia.bean.CategoryList;
import com.cyveren.lib.util.ReflectionFactory;

import java.io.DataInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryManager {

	private static ArrayList<CategoryList.Category> categories;

	static {
		categories = new ArrayList<CategoryList.Category>();
	}

	public static ArrayList<CategoryList.Category> getCategories(Context context) {
		// The list already exists from the static block, so emptiness is what triggers a load. If
		// a load adds nothing, the next call tries again.
		if (categories == null || categories.isEmpty()) {
			init(context);
		}
		return categories;
	}

	private static void init(Context context) {
		try (DataInputStream is = new DataInputStream(context.getResources().openRawResource(R.raw.categories))) {
			// Reads the whole stream into a buffer sized by available(); the stream is closed after.
			byte[] data = new byte[is.available()];
			is.readFully(data);

			// Any failure, such as bad JSON, a missing key or an I/O error, is printed and
			// swallowed. Categories added before the failure stay in the list.
			String result = new String(data, 0, data.length, "utf-8");
			JSONObject jo = new JSONObject(result);
			JSONObject jRes = jo.getJSONObject("result");
			JSONArray ja = jRes.getJSONArray("categories");

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jsonObj = ja.getJSONObject(i);
				CategoryList.Category category = ReflectionFactory.create(jsonObj, CategoryList.Category.class);
				categories.add(category);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
