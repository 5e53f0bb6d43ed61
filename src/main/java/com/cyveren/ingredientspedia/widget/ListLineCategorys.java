/*
 * Builds one row of the home category grid. Each of three slots gets either a category tile from
 * the row's bean or an empty LinearLayout when the bean runs out of categories. Tapping a tile
 * starts IngredientListActivity with the category in the intent extras. The row view is cached, so
 * later build calls return it.
 */
package com.cyveren.ingredientspedia.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.ingredientspedia.BaseActivity;
import com.cyveren.ingredientspedia.IngredientListActivity;
import com.cyveren.ingredientspedia.R;
import com.cyveren.ingredientspedia.bean.CategoryList;
import com.cyveren.ingredientspedia.bean.ListLineCategoryBeans;

public class ListLineCategorys {


    private View view;
    private BaseActivity context;
    private ListLineCategoryBeans.ListLineCategoryBean lineCategoryBean;
    private int[] containerId = {R.id.home_container1, R.id.home_container2, R.id.home_container3};
    private int[] imageId = {R.drawable.cate_1, R.drawable.cate_2, R.drawable.cate_3, R.drawable.cate_4, R.drawable.cate_5, R.drawable.cate_6, R.drawable.cate_7, R.drawable.cate_8, R.drawable.cate_9, R.drawable.cate_10, R.drawable.cate_11, R.drawable.cate_12, R.drawable.cate_13, R.drawable.cate_14, R.drawable.cate_15, R.drawable.cate_16, R.drawable.cate_17, R.drawable.cate_18, R.drawable.cate_19, R.drawable.cate_20, R.drawable.cate_21};
    private int position;
    /**
     * Becomes true once a slot is filled with a placeholder, which makes later build calls add
     * another view to the last container.
     */
    private boolean fresh = false;


    public ListLineCategorys(BaseActivity context, ListLineCategoryBeans.ListLineCategoryBean lineCategoryBean, int position) {
        this.context = context;
        this.lineCategoryBean = lineCategoryBean;
        this.position = position;
    }

    /**
     * The first call inflates the row and fills all three containers. After that, the same view
     * comes back, and when fresh is set getImageView(2) adds another child to the third container.
     */
    public View build() {
        if (view == null) {
            view = View.inflate(context, R.layout.v_home_list_item, null);
            for (int i = 0; i < containerId.length; i++) {
                ((LinearLayout) view.findViewById(containerId[i])).addView(getImageView(i));
            }
            return view;
        } else {
            if (fresh) {
                int index = containerId.length - 1;
                ((LinearLayout) view.findViewById(containerId[index])).addView(getImageView(index));
            }
            return view;
        }

    }

    private View getImageView(int pos) {
        View view = null;
        // A slot index at or past the category count gets an empty view with no click handler.
        if (pos >= lineCategoryBean.categorys.size()) {
            view = new LinearLayout(context);
            fresh = true;
        } else {
            final CategoryList.Category category = lineCategoryBean.categorys.get(pos);
            view = View.inflate(context, R.layout.v_home_list_item_image, null);
            TextView categoryName = (TextView) view.findViewById(R.id.home_image_name);
            categoryName.setText(category.name);
            ImageView categoryImage = (ImageView) view.findViewById(R.id.home_image);
            // For example, position 1 with slot 2 gives 1*3+2 = 5, the sixth image; 21 images
            // cover rows 0 to 6.
            categoryImage.setImageResource(imageId[(position) * containerId.length + pos]);
            view.findViewById(R.id.home_image_category).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, IngredientListActivity.class);
                    Bundle bundle = new Bundle();
                    // The receiving activity gets the category as a Serializable under the key
                    // "categary".
                    bundle.putSerializable("categary", category);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        }
        return view;
    }
}
