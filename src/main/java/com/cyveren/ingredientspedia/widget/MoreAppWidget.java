/*
 * Fetches a page of apps from the exchange web API and shows them as a grid of icons inside a
 * layout that callers get through getView. The Activity constructor inflates that layout and
 * starts the request at once, with a progress dialog shown until a reply comes back. On a result
 * or an exception, initUI is posted to the UI thread and attaches a new adapter over downloadApks
 * to the GridView, so a failed request still leaves a grid over the current list. Tapping an icon
 * tries to open that app and otherwise shows a dialog for it.
 */
package com.cyveren.ingredientspedia.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.ingredientspedia.R;
import com.cyveren.ingredientspedia.Tool;
import com.cyveren.ingredientspedia.WebAPI;
import com.cyveren.ingredientspedia.bean.ApkBeanList;
import com.cyveren.ingredientspedia.bean.ApkBeanList.ApkBean;
import com.cyveren.ingredientspedia.common.Common;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.webapi.bean.Bean;

import java.io.IOException;
import java.util.ArrayList;

public class MoreAppWidget extends LinearLayout {
    private Activity context;
    /**
     * Start offset passed to getExchangeApkBean; RecommendAppsWidget requests from offset 0 and
     * shows at most four entries.
     */
    private int startPosition = 4;
    /**
     * Replaced as a whole by the reply's beans list; it starts empty, so an adapter built after a
     * failed request shows no cells.
     */
    private ArrayList<ApkBean> downloadApks = new ArrayList<ApkBean>();
    private BaseAdapter listAdapter;
    /**
     * The layout that is actually displayed; it is inflated with no parent and never added to this
     * LinearLayout, so the caller must put getView() into its own hierarchy.
     */
    private View view;
    private static final int PAGE_SIZE = 100;

    public MoreAppWidget(Activity context ){
        super(context);
        this.context = context;
        view = View.inflate(context, R.layout.a_more_apps, null);
        // The request starts only after view exists, because initUI looks the GridView up inside
        // view.
        request();
    }

    public MoreAppWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = (Activity)context;
    }

    private void initUI(){
        listAdapter = new BaseAdapter() {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // position indexes straight into downloadApks, which is valid because getCount
                // returns its size.
                final ApkBean apkBean = downloadApks.get(position);
                // A new cell is inflated on each call, so each call also makes its own
                // ImageViewHolder request and click listener.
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
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return downloadApks.size();
            }
        };

        // Each initUI call replaces the grid's adapter rather than updating the old one.
        GridView gridView = (GridView)view.findViewById(R.id.apps_gridview);
        gridView.setAdapter(listAdapter);
    }

    private void request(){
        // Both callbacks dismiss this dialog, so it closes whether the request succeeds or fails.
        Common.showProgress(context, "请求数据", "请稍候");
        WebAPI.getExchangeApkBean(context, startPosition, PAGE_SIZE).startTrans(new Protocol.OnJsonProtocolResult(ApkBeanList.class) {
            @Override
            public void onResult(Bean o) {
                final ApkBeanList list = (ApkBeanList) o;
                // Stored before the UI post, so the adapter built in initUI reads the new list.
                downloadApks = list.beans;
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // initUI creates an adapter and touches the GridView, so it is run through
                        // runOnUiThread.
                        initUI();
                        Common.dismissProgress();
                    }
                });
            }

            @Override
            public void onException(final Exception e) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Even on failure the grid gets an adapter, over whatever downloadApks
                        // holds at that moment.
                        initUI();
                        Common.dismissProgress();
                        // Only an IOException produces the long toast; other exceptions just close
                        // the dialog.
                        if(e instanceof IOException){
                            Toast.makeText(context, "网络状况不好", Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }
        });
    }

    /**
     * Returns the inflated layout that holds the grid, not this widget.
     */
    public View getView(){
        return view;
    }
}
