/*
 * Shows one ingredient passed in the launching Intent as the serializable extra ingredient: its
 * name, calories, category, thumbnail and a favorite toggle backed by IngredientRespository. Below
 * that, initUI builds one collapsible section for each non-empty entry of the two-row contents
 * table. The nutrition section is filled from the ingredient's nutrition list instead of from
 * text. The title bar's right button calls gotoRecipe, which tries two recipe-list activities in
 * other packages in turn. If neither starts, it offers to open a download link in the browser.
 */
package com.cyveren.ingredientspedia;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.ingredientspedia.bean.IngredientList;
import com.cyveren.ingredientspedia.respository.IngredientRespository;
import com.cyveren.ingredientspedia.widget.TitleBar;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ImageViewHolder;

public class IngredientActivity extends BaseActivity {

	private IngredientList.Ingredient ingredient;
	private ImageView favorImageView;
	private boolean hasFavor;
	/**
	 * Row 0 holds the section headings and row 1 the matching texts. Both rows must keep the same
	 * length and order because initUI indexes them with the same i, and index 1 is treated as the
	 * nutrition section.
	 */
	private String[][] contents;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_ingredient);
		
		Intent intent = getIntent();
		// No null check is made, so the extra must be present: contents is built from its fields
		// on the next line.
		ingredient = (IngredientList.Ingredient)intent.getSerializableExtra("ingredient");
		// Row 1 at index 1 is a fixed non-empty string, so the empty-text check in initUI never
		// skips the nutrition section. Only the nutrition list decides whether that section shows.
		contents = new String[][]{{"介绍","营养信息","营养价值","使用效果","适用人群","如何挑选","储存方法"},{ingredient.introduction,"营养信息",ingredient.value,ingredient.effect,ingredient.appropriate,ingredient.selection,ingredient.storage}};
		
		initUI();
	}

	private void initUI(){
		TitleBar titlebar = (TitleBar)findViewById(R.id.title_bar);
		TextView title = (TextView) View.inflate(context, R.layout.v_title_text, null);
		title.setText("食材介绍");
		titlebar.addCenterView(title);
		TextView right = (TextView) View.inflate(context, R.layout.v_title_recipe_button, null);
		right.setText("相关菜谱");
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoRecipe();
			}
		});
		titlebar.addRightView(right);
		
		TextView name = (TextView)findViewById(R.id.ingredient_content_name);
		name.setText(ingredient.title);
		TextView calory = (TextView)findViewById(R.id.ingredient_content_calory);
		// The concatenation turns the value into a String, so the CharSequence overload of setText
		// is used rather than the resource-id overload.
		calory.setText(""+ingredient.calories);
		TextView category = (TextView)findViewById(R.id.ingredient_content_category);
		category.setText("分类："+ingredient.category_name);
		ImageView img = (ImageView)findViewById(R.id.ingredient_content_img);
		
		ImageViewHolder imageViewHolder = new ImageViewHolder(context);
		// Without a thumbnail path no image request is made, and the view keeps what its layout
		// gives it.
		if (!Tools.isEmptyString(ingredient.thumb_path)) 					
			imageViewHolder.request(img, R.drawable.ingredient_default_image, ingredient.thumb_path);
		
		favorImageView = (ImageView)findViewById(R.id.ingredient_favor_img);
		// The favorite state is read from the repository once here. Later clicks flip hasFavor
		// locally and write through to the repository, so the icon and the stored state change
		// together.
		hasFavor = IngredientRespository.getIngredient(ingredient.ingredient_id) == null ? false:true;
		if(hasFavor){
			favorImageView.setImageResource(R.drawable.btn_ingre_favor_focus);
		}else{
			favorImageView.setImageResource(R.drawable.btn_ingre_favor_normal);
		}
		favorImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hasFavor){
					hasFavor = false;
					favorImageView.setImageResource(R.drawable.btn_ingre_favor_normal);
					IngredientRespository.removeFavorite(ingredient);
					Toast.makeText(context, "取消关注成功", Toast.LENGTH_SHORT).show();
				}else{
					hasFavor = true;
					favorImageView.setImageResource(R.drawable.btn_ingre_favor_focus);
					IngredientRespository.saveFavoriteIngredient(ingredient);
					Toast.makeText(context, "关注成功", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		LinearLayout content = (LinearLayout)findViewById(R.id.ingredient_layout);
		
		// Sections appear in contents order. Example: an ingredient with an empty storage text and
		// no nutritions gets five sections, because indexes 6 and 1 are skipped.
		for(int i = 0; i < contents[0].length; i++){
			if(Tools.isEmptyString(contents[1][i])){
				continue;
			}
			// 营养信息没有数据时不显示
			if(i == 1 && (ingredient.nutritions == null || ingredient.nutritions.size() == 0)){
				continue;
			}
			View fold = View.inflate(context, R.layout.v_ingredient_fold, null);
			final ImageView imgView = (ImageView)fold.findViewById(R.id.ingredient_fold_img);
			TextView foldName = (TextView)fold.findViewById(R.id.ingredient_fold_name);
			foldName.setText(contents[0][i]);
			TextView text = (TextView)fold.findViewById(R.id.ingredient_fold_text);
			text.setText(contents[1][i]);
			LinearLayout layout = (LinearLayout)fold.findViewById(R.id.ingredient_fold_nutrition_layout);
			// For the nutrition section the plain text view is hidden, and one row per nutrition
			// entry, showing its name and count, is added instead.
			if(i == 1){
				for(int j = 0; j < ingredient.nutritions.size(); j++){
					View nutritionContent = View.inflate(context, R.layout.v_ingredient_nutrition_list_item, null);
					IngredientList.Nutrition nutrition = ingredient.nutritions.get(j);
					TextView nutritionName = (TextView)nutritionContent.findViewById(R.id.ingredient_nutrition_name);
					nutritionName.setText(nutrition.name);
					TextView nutritionCount = (TextView)nutritionContent.findViewById(R.id.ingredient_nutrition_count);
					nutritionCount.setText(""+nutrition.count);
					layout.addView(nutritionContent);
				}
				text.setVisibility(View.GONE);
				layout.setVisibility(View.VISIBLE);
			}
			LinearLayout foldHead = (LinearLayout)fold.findViewById(R.id.ingredient_fold_head_layout);
			final LinearLayout foldContent = (LinearLayout)fold.findViewById(R.id.ingredient_fold_content_layout);
			// Each header toggles only its own content and swaps the indicator between the add and
			// decrease images. The final locals are captured per iteration, so every listener acts
			// on its own fold.
			foldHead.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(foldContent.getVisibility() == View.VISIBLE){
						foldContent.setVisibility(View.GONE);
						imgView.setBackgroundResource(R.drawable.img_add);
					}else{
						foldContent.setVisibility(View.VISIBLE);
						imgView.setBackgroundResource(R.drawable.img_decrease);
					}
				}
			});
			content.addView(fold);
		}
	}
	
	@Override
	public void free() {
		
	}
	
	/**
	 * Opens a recipe list by explicit component, passing type 3 with the ingredient title as both
	 * the search key and the list title. If the first package's activity cannot be started,
	 * startActivity throws and the same intent is retried under a second package name. The dialog
	 * appears only when both attempts fail.
	 */
	private void gotoRecipe(){
		try {
			Intent intent = new Intent();  
			ComponentName comp = new ComponentName("com.cyveren.recipe", "com.cyveren.recipe.RecipeListActivity");  
			intent.setComponent(comp);  
			intent.putExtra("recipe_list_type", 3);
			intent.putExtra("recipe_list_search_key", ingredient.title);
			intent.putExtra("recipe_list_title", ingredient.title);
			context.startActivity(intent);
		}catch(Exception e){
			try {
				Intent intent = new Intent();  
				ComponentName comp = new ComponentName("com.cyveren.google.recipe", "com.cyveren.recipe.RecipeListActivity");  
				intent.setComponent(comp);  
				intent.putExtra("recipe_list_type", 3);
				intent.putExtra("recipe_list_search_key", ingredient.title);
				intent.putExtra("recipe_list_title", ingredient.title);
				context.startActivity(intent);
			}catch(Exception e1){
				// The positive button hands the download address to whatever app handles
				// ACTION_VIEW. The negative button just cancels the dialog.
				new AlertDialog.Builder(context)
				.setTitle("下载提示")
				.setMessage("您还没有安装豆果美食，是否跳转到浏览器下载？")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse("http://downloads.example/apk/latest.apk");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						context.startActivity(it);
					}
				}).setNegativeButton("否",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
			}
		}
		
	}
}
