/*
 * Wraps a ListView showing the ingredients held in the public ingredients field, with an optional
 * header and a NetWorkView footer for load-more and progress states. Owners change ingredients
 * directly and then call updateView, which notifies the adapter on the UI thread. Rows reuse
 * recycled views through a tag holder and load thumbnails with ImageViewHolder, and tapping a row
 * opens IngredientActivity with that ingredient.
 */
package com.cyveren.ingredientspedia.widget;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.ingredientspedia.IngredientActivity;
import com.cyveren.ingredientspedia.R;
import com.cyveren.ingredientspedia.bean.IngredientList;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ImageViewHolder;

import java.util.ArrayList;

public class IngredientListView {
    private Activity context;
    private View header;
    public NetWorkView footer;
    private BaseAdapter baseAdapter;
    /**
     * Backing data for the adapter; owners change it, and the change shows only after updateView.
     */
    public ArrayList<IngredientList.Ingredient> ingredients = new ArrayList<>();
    public ListView listView;

    public IngredientListView(Activity context, ListView listView, View header) {
        this.context = context;
        this.header = header;
        this.listView = listView;
        init();

    }

    /**
     * Per-row views stored in the row's tag, so a recycled row skips findViewById.
     */
    private class ListItemViewHolder {
        public ImageViewHolder imageViewHolder;
        public TextView ingredientName;
        public TextView ingredientContent;
        public ImageView ingredientImage;
    }

    private void init() {
        baseAdapter = new BaseAdapter() {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                ListItemViewHolder listItemViewHolder;
                // A reused row still carries the holder that was set when it was inflated.
                if (view != null) {
                    listItemViewHolder = (ListItemViewHolder) view.getTag();

                } else {
                    listItemViewHolder = new ListItemViewHolder();
                    view = View.inflate(context, R.layout.v_ingredient_list_item, null);
                    listItemViewHolder.ingredientImage = (ImageView) view.findViewById(R.id.ingredient_listitem_img);
                    listItemViewHolder.ingredientName = (TextView) view.findViewById(R.id.ingredient_listitem_name);
                    listItemViewHolder.ingredientContent = (TextView) view.findViewById(R.id.ingredient_listitem_content);
                    // Each row owns one ImageViewHolder, reused for whatever ingredient the row
                    // shows later.
                    listItemViewHolder.imageViewHolder = new ImageViewHolder(context);
                    view.setTag(listItemViewHolder);
                }

                IngredientList.Ingredient ingredient = ingredients.get(position);
                listItemViewHolder.ingredientName.setText(ingredient.title);
                listItemViewHolder.ingredientContent.setText(ingredient.introduction);
                // Without a thumbnail path the default image is set directly, so a recycled row
                // does not keep the previous ingredient's picture.
                if (!Tools.isEmptyString(ingredient.thumb_path)) {
                    listItemViewHolder.imageViewHolder.request(listItemViewHolder.ingredientImage, R.drawable.ingredient_default_image, ingredient.thumb_path);
                } else {
                    listItemViewHolder.ingredientImage.setImageResource(R.drawable.ingredient_default_image);
                }
                return view;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return ingredients.size();
            }
        };

        // Header and footer are added before setAdapter, since older ListView implementations
        // reject added headers once an adapter is set.
        if (header != null)
            listView.addHeaderView(header);

        footer = (NetWorkView) View.inflate(context, R.layout.v_net_work_view, null);
        // The footer starts in the load-more state.
        footer.showMoreItem();
        listView.addFooterView(footer);
        listView.setAdapter(baseAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // pos counts header views; the header and footer rows open nothing.
                pos -= listView.getHeaderViewsCount();
                if (pos < 0 || pos >= ingredients.size())
                    return;
                Intent intent = new Intent(context, IngredientActivity.class);
                // Passing the ingredient as an Intent extra requires its class to be Serializable
                // or Parcelable.
                intent.putExtra("ingredient", ingredients.get(pos));
                context.startActivity(intent);

            }
        });

    }

    public void updateView() {
        // The refresh is posted, so this can be called from any thread; the adapter then reads
        // ingredients on the UI thread.
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (baseAdapter != null)
                    baseAdapter.notifyDataSetChanged();

            }
        });
    }

}
