/*
 * Checks two bean rules. ListLineCategoryBeans packs categories into rows of a fixed width and
 * repacks the rows after a removal. Recipe's minor text leaves out an entry that has no title.
 */
package com.cyveren.ingredientspedia.bean;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of the beans that the home grid and recipes rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BeansTest {

	@Test
	public void removingACategoryRepacksTheLaterOnesInOrder() {
		// With a width of 3, six categories first fill the rows as |123|456. Removing id 2 (index
		// 1) moves the later ones forward to give |134|56.
		ListLineCategoryBeans rows = new ListLineCategoryBeans(3);
		ArrayList<CategoryList.Category> categories = new ArrayList<CategoryList.Category>();
		for (int id = 1; id <= 6; id++) {
			CategoryList.Category category = new CategoryList.Category();
			category.id = id;
			categories.add(category);
		}
		rows.addCategorys(categories);
		rows.remove(categories.get(1));
		StringBuilder ids = new StringBuilder();
		for (ListLineCategoryBeans.ListLineCategoryBean row : rows.lineCategoryBeans) {
			ids.append("|");
			for (CategoryList.Category category : row.categorys) {
				ids.append(category.id);
			}
		}
		assertEquals("|134|56", ids.toString());
	}

	@Test
	public void minorTextSkipsAnIngredientWithoutATitle() throws Exception {
		RecipeList.Recipe recipe = new RecipeList.Recipe();
		// The second entry has only a note and no title, so it adds nothing. The only output is
		// the title " 盐 ", which comes out as "盐 ".
		recipe.onParseJson(new JSONObject("{\"minor\":[{\"title\":\" 盐 \"},{\"note\":\"少许\"}]}"));
		assertEquals("盐 ", recipe.getMinorToString());
	}
}
