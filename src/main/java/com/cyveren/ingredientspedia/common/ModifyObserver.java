/*
 * Callback interface that is told which ingredient was just saved or deleted.
 */
package com.cyveren.ingredientspedia.common;

import com.cyveren.ingredientspedia.bean.IngredientList;

public interface ModifyObserver {
	public void onSaved(final IngredientList.Ingredient ingredient);

	public void onDeleted(final IngredientList.Ingredient ingredient);
}
