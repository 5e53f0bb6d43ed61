/*
 * Parses the "result"."ingredients" array of a response into Ingredient beans. Each Ingredient
 * reads its own keys through explicit getInt and getString calls, then builds Nutrition beans by
 * reflection from its "nutritions" array. The list hands each array element straight to
 * Ingredient.onParseJson, so the element itself carries the keys, with no "result" wrapper.
 * Because every key is read with a throwing getter, one missing key in any element stops the whole
 * parse, and the ingredients added before it stay in the list.
 */
package com.cyveren.ingredientspedia.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IngredientList extends Bean {

    private static final long serialVersionUID = 5415635098002551584L;

    public ArrayList<Ingredient> ingredients = new ArrayList<Ingredient>();

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        JSONArray jsonArray = result.getJSONObject("result").getJSONArray("ingredients");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObj = jsonArray.getJSONObject(i);
            Ingredient ingredient = new Ingredient();
            // Called directly on the bare element; Ingredient looks for no "result" wrapper.
            ingredient.onParseJson(jsonObj);
            ingredients.add(ingredient);
        }
    }

    public static class Ingredient extends Bean {
        private static final long serialVersionUID = -5874179862173446589L;

        public int ingredient_id;
        public String title, thumb_path, calories, introduction, value, effect, appropriate, selection, storage,
                category_name;
        public ArrayList<Nutrition> nutritions = new ArrayList<Nutrition>();

        @Override
        protected void onParseJson(JSONObject result) throws Exception {
            // Each getter throws on a missing key, so every one of these keys is required.
            ingredient_id = result.getInt("ingredient_id");
            title = result.getString("title");
            thumb_path = result.getString("thumb_path");
            calories = result.getString("calories");
            introduction = result.getString("introduction");
            value = result.getString("value");
            effect = result.getString("effect");
            appropriate = result.getString("appropriate");
            selection = result.getString("selection");
            storage = result.getString("storage");
            category_name = result.getString("category_name");
            // Also required: an ingredient without a "nutritions" array fails like any other
            // missing key.
            final JSONArray nutrients = result.getJSONArray("nutritions");
            for (int i = 0; i < nutrients.length(); i++) {
                final JSONObject jsonObj = nutrients.getJSONObject(i);
                // Nutrition has no parse override, so its name, count and unit come only from
                // reflection.
                final Nutrition nutrient = ReflectionFactory.create(jsonObj, Nutrition.class);
                nutritions.add(nutrient);
            }
        }
    }

    public static class Nutrition extends Bean {
        private static final long serialVersionUID = 5354447334320988050L;

        public String name;
        public int count;
        public String unit;

        @Override
        public String toString() {
            return name + " : " + count;
        }
    }
}
