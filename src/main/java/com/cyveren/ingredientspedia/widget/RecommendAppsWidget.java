/*
 * Requests the first five exchange apps and shows up to four of them as a grid of icons inside a
 * layout that the caller places through getView. The Activity constructor stores a
 * RecommendListener, inflates the layout and starts the request. Each reply goes to the listener
 * first, and then initUI is posted to the UI thread to build a new adapter over downloadApks. An
 * exception takes the same path and also shows a toast when it is an IOException. Tapping an icon
 * tries to open that app and otherwise shows a dialog for it.
 */
package com.cyveren.ingredientspedia.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.ingredientspedia.R;
import com.cyveren.ingredientspedia.Tool;
import com.cyveren.ingredientspedia.WebAPI;
import com.cyveren.ingredientspedia.bean.ApkBeanList;
import com.cyveren.ingredientspedia.bean.ApkBeanList.ApkBean;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.webapi.bean.Bean;

import java.io.IOException;
import java.util.ArrayList;

public class RecommendAppsWidget extends LinearLayout {
    private Activity context;
    /**
     * Offset 0 with PAGE_SIZE 5 asks for five entries, while getCount shows at most four;
     * MoreAppWidget starts its own request at offset 4.
     */
    private int startPosition = 0;
    private ArrayList<ApkBean> downloadApks = new ArrayList<ApkBean>();
    private ListAdapter listAdapter;
    private View view;
    /**
     * Called directly from both request callbacks, so it must be non-null by then; only the
     * Activity constructor sets it.
     */
    private RecommendListener recommendListener;

    private static final int PAGE_SIZE = 5;

    public interface RecommendListener{
        void onResult(Bean o);
        void onException(Exception e);
    }

    public RecommendAppsWidget(Activity context, RecommendListener recommendListener) {
        super(context);
        this.context = context;
        this.recommendListener = recommendListener;
        view = View.inflate(context, R.layout.a_recommend_apps, null);
        request();
    }

    public RecommendAppsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = (Activity) context;
    }

    private void initUI() {
        listAdapter = new ListAdapter() {
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            // Every item reports itself disabled, so the GridView treats no cell as selectable or
            // clickable; taps are handled only by the ImageView listener set in getView.
            @Override
            public boolean isEnabled(int position) {
                return false;
            }

            // Observers are ignored, so notifying has no effect; new data reaches the grid only
            // through a new adapter built in initUI.
            @Override
            public void registerDataSetObserver(DataSetObserver observer) {

            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {

            }

            // Example: five returned beans give 4 cells, two give 2, and an empty list gives 0.
            @Override
            public int getCount() {
                // At most four apps are shown
                return downloadApks.size()<=4 ? downloadApks.size() : 4;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // position is always below getCount, so at most 3 and inside the list.
                final ApkBean apkBean = downloadApks.get(position);
                // A new cell is inflated on each call, along with its own image request and click
                // listener.
                convertView = View.inflate(context, R.layout.v_app_table_item, null);
                TextView appName = (TextView)convertView.findViewById(R.id.app_name);
                appName.setText(apkBean.name);

                ImageView appImage = (ImageView)convertView.findViewById(R.id.app_image);
                ImageViewHolder imageViewHolder = new ImageViewHolder(context);
                imageViewHolder.request(appImage, R.drawable.icon_bg, apkBean.icon);
                appImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When Tool.openApp returns false for app_open_url, a dialog built from
                        // the bean at this position is shown instead.
                        if(!Tool.openApp(context, apkBean.app_open_url)){
                            AlertDialog dialog = Tool.getCustomeDialog(context, downloadApks.get(position));
                            dialog.show();
                        }
                    }
                });
                return convertView;
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            // Reports non-empty even when getCount is 0, so the GridView never switches to an
            // empty view.
            @Override
            public boolean isEmpty() {
                return false;
            }
        };

        // view must already be inflated here; each initUI call replaces the grid's adapter.
        GridView gridView = (GridView)view.findViewById(R.id.apps_gridview);
        gridView.setAdapter(listAdapter);
    }

    private void request() {
        WebAPI.getExchangeApkBean(context, startPosition, PAGE_SIZE).startTrans(new Protocol.OnJsonProtocolResult(ApkBeanList.class) {
            @Override
            public void onResult(Bean o) {
                final ApkBeanList list = (ApkBeanList) o;
                // Stored before the listener call and the UI post, so both see the new beans.
                downloadApks = list.beans;
                // The listener is called here on the callback's own thread, not inside
                // runOnUiThread, before initUI is posted.
                recommendListener.onResult(o);

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initUI();
                    }
                });
            }

            @Override
            public void onException(final Exception e){
                // The listener hears about the failure first; the grid is then built over the
                // unchanged list.
                recommendListener.onException(e);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initUI();
                        // Only an IOException produces the long toast.
                        if(e instanceof IOException){
                            Toast.makeText(context, "网络状况不好", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the inflated layout holding the grid, not this widget.
     */
    public View getView() {
        return view;
    }
}
