/*
 * Builds one row of the home category grid. It inflates a three-slot row and fills each slot with
 * a tappable category tile from the row's bean, or an empty LinearLayout when the bean has fewer
 * categories than slots. Tapping a tile opens IngredientListActivity with that category in the
 * intent extras. build caches the row view and returns it on later calls.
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
import com.cyveren.lib.util.Logger;

public class ListLineCategories {


    private View view;
    private BaseActivity context;
    private ListLineCategoryBeans.ListLineCategoryBean lineCategoryBean;
    /**
     * Three slot containers, so each row holds up to three tiles, and the image index steps by
     * three per row.
     */
    private int[] containerId = {R.id.home_container1, R.id.home_container2, R.id.home_container3};
    /**
     * Indexed by row position times 3 plus slot, so 21 images cover rows 0 to 6.
     */
    private int[] imageId = {R.drawable.cate_1, R.drawable.cate_2, R.drawable.cate_3, R.drawable.cate_4, R.drawable.cate_5, R.drawable.cate_6, R.drawable.cate_7, R.drawable.cate_8, R.drawable.cate_9, R.drawable.cate_10, R.drawable.cate_11, R.drawable.cate_12, R.drawable.cate_13, R.drawable.cate_14, R.drawable.cate_15, R.drawable.cate_16, R.drawable.cate_17, R.drawable.cate_18, R.drawable.cate_19, R.drawable.cate_20, R.drawable.cate_21};
    private int position;
    /**
     * Set when a slot got an empty placeholder; later build calls then add another view to the
     * last container.
     */
    private boolean fresh = false;


    public ListLineCategories(BaseActivity context, ListLineCategoryBeans.ListLineCategoryBean lineCategoryBean, int position) {
        this.context = context;
        this.lineCategoryBean = lineCategoryBean;
        this.position = position;
    }

    /**
     * The first call inflates the row and fills every slot. Later calls return the same view,
     * adding getImageView(2) to the third container when fresh is set. For example, with two
     * categories, slot 2 gets a placeholder; each later build then adds one more placeholder
     * there.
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
        // A slot beyond the bean's category count gets an empty LinearLayout, with no text, image
        // or click handler.
        if (pos >= lineCategoryBean.categorys.size()) {
            view = new LinearLayout(context);
            fresh = true;
        } else {
            final CategoryList.Category category = lineCategoryBean.categorys.get(pos);
            view = View.inflate(context, R.layout.v_home_list_item_image, null);
            TextView categoryName = (TextView) view.findViewById(R.id.home_image_name);
            categoryName.setText(category.name);
            ImageView categoryImage = (ImageView) view.findViewById(R.id.home_image);
            // For example, the row at position 2, slot 1 uses index 2*3+1 = 7, the eighth image.
            categoryImage.setImageResource(imageId[(position) * containerId.length + pos]);
            view.findViewById(R.id.home_image_category).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, IngredientListActivity.class);
                    Bundle bundle = new Bundle();
                    Logger.e("======category===="+category);
                    // The category goes into the bundle as a Serializable under the key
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
