/*
 * Lists ingredients page by page, either for a category passed as the extra categary or for a
 * search query delivered with ACTION_SEARCH, which is also recorded in recent search suggestions.
 * request fetches PAGE_SIZE items from startPosition through WebAPI, appends them on the UI thread
 * and advances startPosition. The list footer shows progress, shows a load-more item, or is
 * removed when a short page or an error ends the list. The refresh button, shown only in category
 * mode, resets the offset and the list and forces a reload.
 */
package com.cyveren.ingredientspedia;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.ingredientspedia.bean.CategoryList;
import com.cyveren.ingredientspedia.bean.IngredientList;
import com.cyveren.ingredientspedia.widget.IngredientListView;
import com.cyveren.ingredientspedia.widget.NetWorkView;
import com.cyveren.ingredientspedia.widget.TitleBar;
import com.cyveren.lib.net.Protocol;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

public class IngredientListActivity extends BaseActivity {

	private CategoryList.Category category;
	private IngredientListView ingredientListView;
	private String keywords;
	/**
	 * A page shorter than this is taken as the last one.
	 */
	private final int PAGE_SIZE = 8;
	private int startPosition = 0;
	/**
	 * Once refresh sets this it stays true, so every later category page is requested with it as
	 * well.
	 */
	private boolean focusUpdate = false;/**强制刷新*/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.a_ingredient_list);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Category mode wins when the extra is present. Otherwise keywords is set only for
		// ACTION_SEARCH, and initUI and request treat a null keywords as category mode.
		if (extras.containsKey("categary")){
			category = (CategoryList.Category) intent.getSerializableExtra("categary");
		}else{			
			String queryAction=intent.getAction();
			if (Intent.ACTION_SEARCH.equals(queryAction)) {
				keywords = intent.getStringExtra(SearchManager.QUERY);
				// 把搜索的关键字保存到SearchRecentSuggestions中方便以后的调取
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
						SearchSuggestionSampleProvider.AUTHORITY, SearchSuggestionSampleProvider.MODE);
				suggestions.saveRecentQuery(keywords, null);
			}
		}
		initUI();
		request();
	}
	
	private void initUI(){
		TitleBar titlebar = (TitleBar)findViewById(R.id.title_bar);
		TextView title = (TextView) View.inflate(context, R.layout.v_title_text, null);
		if (keywords == null)
			title.setText(category.name);
		else title.setText(keywords);
		titlebar.addCenterView(title);
		TextView right = (TextView) View.inflate(context, R.layout.v_title_right_button, null);
		right.setText("刷新");
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The offset, items and footer are reset before request, so the first page
				// replaces the list instead of being appended. The footer is re-added because an
				// earlier short page or error removed it.
				focusUpdate = true;
				startPosition = 0;
				ingredientListView.ingredients.clear();
				if (ingredientListView.listView.getFooterViewsCount() == 0)
					ingredientListView.listView.addFooterView(ingredientListView.footer);
				ingredientListView.updateView();
				request();
			}
		});
		if (keywords == null)
			titlebar.addRightView(right);
		
		ListView listView = (ListView) context.findViewById(R.id.ingredient_listview);
		ingredientListView = new IngredientListView(context, listView, null);
		// Tapping the footer requests the next page from the current startPosition.
		ingredientListView.footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
			@Override
			public void onClick(View v) {
				request();
			}
		});
	}
	
	private void request(){
		ingredientListView.footer.showProgress();
		Protocol protocol = null;
		if (keywords == null){
			protocol = WebAPI.getCategoryIngredients(context, category.id, startPosition, PAGE_SIZE, focusUpdate);
		}else{
			protocol = WebAPI.getSearch(context, keywords, startPosition, PAGE_SIZE);
		}
		protocol.startTrans(new Protocol.OnJsonProtocolResult(IngredientList.class) {
			@Override
			public void onResult(Bean o) {
				final ArrayList<IngredientList.Ingredient> ingredientList = ((IngredientList) o).ingredients;
				// startPosition advances on the callback's thread before the UI update runs.
				// Example: after two full pages it is 16, and a third page of 3 items then removes
				// the footer.
				startPosition += PAGE_SIZE;
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ingredientListView.ingredients.addAll(ingredientList);
						// 不足一页说明已加载完，去掉底部的加载更多
						if (PAGE_SIZE != ingredientList.size())
							ingredientListView.listView.removeFooterView(ingredientListView.footer);
						else ingredientListView.footer.showMoreItem();
						ingredientListView.updateView();
					}
				});
			}

			@Override
			public void onException(Exception arg0) {
				// Any error ends paging by removing the footer. The toast appears only when
				// nothing has loaded yet, that is, while startPosition is still 0.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (startPosition == 0)
							Toast.makeText(getApplicationContext(), "抱歉，没有你要的结果", Toast.LENGTH_SHORT).show();
						ingredientListView.listView.removeFooterView(ingredientListView.footer);
						ingredientListView.updateView();
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void free() {
		
	}
}
