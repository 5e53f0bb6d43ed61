/*
 * Builds a list of Category beans from the "categories" array inside a response's "result" object,
 * one bean per element via ReflectionFactory, in array order.
 */
package com.cyveren.ingredientspedia.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryList extends Bean {

    private static final long serialVersionUID = 5415635098002551584L;

    public ArrayList<Category> categories = new ArrayList<Category>();

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        JSONArray jsonArray = result.getJSONObject("result").getJSONArray("categories");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObj = jsonArray.getJSONObject(i);
            Category category = ReflectionFactory.create(jsonObj, Category.class);
            categories.add(category);
        }
    }

    /**
     * No parse override; id, name and thumb_path come only from ReflectionFactory.create.
     * ListLineCategoryBeans matches categories by id alone.
     */
    public static class Category extends Bean {
        private static final long serialVersionUID = -2271423430634854373L;
        public int id;
        public String name;
        public String thumb_path;
    }
}
