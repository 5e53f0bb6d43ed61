/*
 * Static helpers that keep favorite ingredients in two Repository folders on external storage, one
 * for collected and one for deleted. Keys are "." followed by the ingredient id. Saving serializes
 * the ingredient into collected, updates FavoriteIngredientsManager, then drops the ingredient
 * from deleted. Removing writes to deleted before taking it out of collected. Each call opens a
 * fresh Repository on the path.
 */
package com.cyveren.ingredientspedia.respository;

import android.os.Environment;

import com.cyveren.ingredientspedia.bean.IngredientList;
import com.cyveren.ingredientspedia.bean.IngredientList.Ingredient;
import com.cyveren.ingredientspedia.common.FavoriteIngredientsManager;
import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class IngredientRespository {

	public static final String INGREDIENT_PATH = Environment
			.getExternalStorageDirectory() + "/ingredient/favor/collected/";

	public final static String DELETE_INGREDIENT_PATH = Environment
			.getExternalStorageDirectory() + "/ingredient/favor/deleted/";

	private static String getKey(final int ingredientId) {
		// For example, id 42 gives ".42"; the save and remove methods build the same form inline.
		return "." + ingredientId;
	}

	/**
	 * Returns null when the entry is missing or unreadable, since the exception is caught.
	 */
	public static Ingredient getIngredient(final int ingredientId) {
		String id = getKey(ingredientId);
		Repository repositoryFavor = new Repository(INGREDIENT_PATH);
		Ingredient ingredient = null;
		try {
			ingredient = (Ingredient) repositoryFavor.getEntry(id);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return ingredient;
	}
	
	/**
	 * start is the index of the first key, and offset is the maximum number of ingredients
	 * returned.
	 */
	public static ArrayList<Ingredient> getFavorIngredients(final int start,
			final int offset) {
		Repository repositoryFavor = new Repository(INGREDIENT_PATH);
		ArrayList<IngredientList.Ingredient> ingredients = new ArrayList<IngredientList.Ingredient>();

		ArrayList<String> favIds = repositoryFavor.keys();
		int len = favIds.size();
		// With start 0, offset 20 and three keys, the loop returns those three ingredients.
		for (int i = start; ingredients.size() < offset && i < len + start; i++) {
			try {
				IngredientList.Ingredient ingredient = (IngredientList.Ingredient) repositoryFavor
						.getEntry(favIds.get(i));
				ingredients.add(ingredient);
			} catch (Exception e) {
				try {
					// An entry that fails to load is removed from collected, so later pages no
					// longer see it.
					repositoryFavor.remove(favIds.get(i));
				} catch (final Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		return ingredients;
	}

	/**
	 * 收藏Ingredient，并将其从已删除收藏中移除
	 */
	public static void saveFavoriteIngredient(Ingredient ingredient) {
		String ingredientKey = "." + ingredient.ingredient_id;
		try {
			Repository repositoryFavor = new Repository(INGREDIENT_PATH);

			// Stored as Java serialization bytes; a non-serializable ingredient throws here and
			// lands in the catch.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(ingredient);
			oos.flush();
			oos.close();
			repositoryFavor
					.addEntry(ingredientKey, baos.toByteArray() );

			// The manager is updated only after the repository write succeeds.
			FavoriteIngredientsManager.save(ingredient);
		} catch (Exception e) {
			Logger.e("收藏失败 : ");
			e.printStackTrace();
			// Not stored, so it stays in the deleted favorites.
			return;
		}

		// Reached only after a successful store, because the catch returns early.
		Repository deleted = new Repository(DELETE_INGREDIENT_PATH);
		if(deleted.has(ingredientKey)) {
			try {
				deleted.remove(ingredientKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void removeFavorite(Ingredient ingredient) {
		try {
			String ingredientKey = "." + ingredient.ingredient_id;

			Repository repositoryFavor = new Repository(INGREDIENT_PATH);
			Repository deleted = new Repository(DELETE_INGREDIENT_PATH);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(ingredient);
			oos.flush();
			oos.close();
			// Written before the removal from collected, so a failure here leaves the favorite in
			// place.
			deleted.addEntry(ingredientKey, baos.toByteArray());
			// Removed only once it is recorded as deleted, so a failure loses nothing.
			repositoryFavor.remove(ingredientKey);

			// The manager is updated only after both repository changes succeed.
			FavoriteIngredientsManager.delete(ingredient);
		} catch (Exception e) {
			Logger.e("取消收藏失败 : ");
			e.printStackTrace();
		}
	}

	/**
	 * If any entry fails to load, the ingredients read before it are returned.
	 */
	public static ArrayList<Ingredient> getDelFavorIngredients() {
		Repository deleted = new Repository(DELETE_INGREDIENT_PATH);
		ArrayList<IngredientList.Ingredient> ingredients = new ArrayList<IngredientList.Ingredient>();
		try {
			ArrayList<String> favIds = deleted.keys();
			for (int i = 0; i < favIds.size(); i++) {
				IngredientList.Ingredient ingredient = (IngredientList.Ingredient) deleted
						.getEntry(favIds.get(i));
				ingredients.add(ingredient);
			}
			return ingredients;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ingredients;
	}

	public static void clearDeletedFavorIngredients() {
		Repository deleted = new Repository(DELETE_INGREDIENT_PATH);
		// Empties the deleted folder; the collected favorites are untouched.
		deleted.removeAll();
	}
	
}
