/*
 * Builds the home tab: a title bar with a settings button, a search field that starts the
 * activity's search, and a list of category rows. initData hands the categories from
 * CategoryManager to a ListLineCategoryBeans created with LINE_NUM. The adapter turns each of its
 * lines into a ListLineCategories view, built lazily and cached by position. The lifecycle hooks
 * are empty.
 */
package com.cyveren.ingredientspedia.widget;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.ingredientspedia.BaseActivity;
import com.cyveren.ingredientspedia.CategoryManager;
import com.cyveren.ingredientspedia.R;
import com.cyveren.ingredientspedia.SettingActivity;
import com.cyveren.ingredientspedia.bean.ListLineCategoryBeans;

import java.util.HashMap;

public class HomeItemWidget extends MainItemWidget {
    private View root;

    public HomeItemWidget(BaseActivity context) {
        super(context);
        root = View.inflate(context, R.layout.a_home, null);
        // initData must run first, because the adapter built in initUI reads lineHolders and
        // lineCategoryBeans.
        initData();
        initUI();
    }

    private void initUI() {
        TitleBar titleBar = (TitleBar) root.findViewById(R.id.title_bar);
        TextView centerView = (TextView) View.inflate(context, R.layout.v_title_text, null);
        centerView.setText(R.string.home_title);
        titleBar.addCenterView(centerView);
        LinearLayout rightView = (LinearLayout) View.inflate(context, R.layout.v_title_setting_button, null);
        titleBar.addRightView(rightView);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SettingActivity.class);
                context.startActivity(intent);
            }
        });

        TextView searchView = (TextView) root.findViewById(R.id.home_search_text);

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.onSearchRequested();
            }
        });

        // getView ignores the recycled view and returns the cached row's build result, so each
        // position keeps one ListLineCategories for the widget's lifetime.
        adapter = new BaseAdapter() {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                ListLineCategories lineCategorys = lineHolders.get(position);
                if (lineCategorys == null) {
                    lineCategorys = new ListLineCategories(context, lineCategoryBeans.lineCategoryBeans.get(position), position);
                    lineHolders.put(position, lineCategorys);
                }
                return lineCategorys.build();
            }

            @Override
            public long getItemId(int position) {
                // Ids and items are unused; rows are known only by position.
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return lineCategoryBeans.lineCategoryBeans.size();
            }
        };

        listView = (ListView) root.findViewById(R.id.home_listview);
        listView.setAdapter(adapter);
    }

    private BaseAdapter adapter;
    /**
     * Built rows keyed by position; entries are never removed.
     */
    private HashMap<Integer, ListLineCategories> lineHolders;
    /**
     * Passed to the ListLineCategoryBeans constructor; field initializers run before the
     * constructor body, so the object exists when initData fills it.
     */
    private final int LINE_NUM = 3;
    private ListLineCategoryBeans lineCategoryBeans = new ListLineCategoryBeans(LINE_NUM);
    private ListView listView;

    private void initData() {
        lineHolders = new HashMap<>();
        lineCategoryBeans.addCategorys(CategoryManager.getCategories(context));
    }

    @Override
    public void onResume(Intent intent) {
    }

    @Override
    public void free() {
    }

    @Override
    public View getView() {
        return root;
    }

    @Override
    public void onShow(Intent intent) {
    }

}
