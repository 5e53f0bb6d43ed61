/*
 * Keeps a static observer list guarded by the class lock, and calls back on the caller's thread.
 * save and delete loop over a copy taken under that lock, so an observer may add or remove
 * observers inside its callback without breaking the loop.
 */
package com.cyveren.ingredientspedia.common;

import com.cyveren.ingredientspedia.bean.IngredientList;

import java.util.ArrayList;

/**
 * Tells the registered observers, such as an open favourites tab, of each favourite saved or
 * removed.
 */
public class FavoriteIngredientsManager {

	private static ArrayList<ModifyObserver> observers = new ArrayList<ModifyObserver>();

	public static synchronized void addObserver(ModifyObserver observer) {
		// An observer already registered is not added twice, so it hears each event once.
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public static synchronized void deleteObserver(ModifyObserver observer) {
		observers.remove(observer);
	}

	public static void save(IngredientList.Ingredient ingredient) {
		for (ModifyObserver observer : copy()) {
			observer.onSaved(ingredient);
		}
	}

	public static void delete(IngredientList.Ingredient ingredient) {
		for (ModifyObserver observer : copy()) {
			observer.onDeleted(ingredient);
		}
	}

	private static synchronized ArrayList<ModifyObserver> copy() {
		return new ArrayList<ModifyObserver>(observers);
	}
}
