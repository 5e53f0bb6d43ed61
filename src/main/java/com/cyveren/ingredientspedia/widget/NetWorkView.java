/*
 * Switches between three child views found by id once inflation ends: a tappable more-items view,
 * a progress view and a no-data view. Each show method makes exactly one of them visible and
 * records the matching STATE_ constant in state, and the overloads that take a message also set
 * that child's text. Only taps on the more-items view reach the registered
 * NetWorkViewClickListener.
 */
package com.cyveren.ingredientspedia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.ingredientspedia.R;

public class NetWorkView extends LinearLayout {

    private View moreItemView;
    private View progressView;
    private View noDataView;

    public static final int STATE_MORE_ITEMS = 0;
    public static final int STATE_PROGRESS = 1;
    public static final int STATE_NO_DATA = 2;

    /**
     * Holds the mode of the last show call; before any call it reads STATE_MORE_ITEMS whatever the
     * inflated XML displays.
     */
    private int state = STATE_MORE_ITEMS;

    public interface NetWorkViewClickListener{
        void onClick(View v);
    }

    /**
     * Optional; while it is null, taps on the more-items view do nothing.
     */
    private NetWorkViewClickListener listener;

    public void setNetWorkViewClickListener(NetWorkViewClickListener l) {
        listener = l;
    }

    public NetWorkView(Context context) {
        super(context);
    }

    public NetWorkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // All three ids must exist in the inflated layout, or the setOnClickListener calls here
        // throw a NullPointerException.
        moreItemView = findViewById(R.id.more_items);
        moreItemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onClick(v);
                }
            }
        });
        progressView = findViewById(R.id.progress);

        // These empty listeners make the progress and no-data views clickable, so taps on them are
        // consumed here instead of reaching the views behind them.
        progressView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        noDataView = findViewById(R.id.no_data);
        noDataView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * The show methods use the child fields, so they can only be called after onFinishInflate,
     * that is, on a NetWorkView inflated from XML.
     */
    public void showProgress(){
        state = STATE_PROGRESS;
        moreItemView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
    }

    public void showMoreItem(){
        state = STATE_MORE_ITEMS;
        moreItemView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
    }

    public void showMoreItem(String msg){
        state = STATE_MORE_ITEMS;
        moreItemView.setVisibility(View.VISIBLE);
        // The text view is looked up inside the child on every call; the overloads without a
        // message keep whatever text was last set.
        TextView tx = (TextView)moreItemView.findViewById(R.id.more_items_text);
        tx.setText( msg);
        progressView.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
    }

    public void showProgress(String msg){
        state = STATE_PROGRESS;
        moreItemView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        TextView tx = (TextView)progressView.findViewById(R.id.progress_message);
        tx.setText(msg);
    }

    public void showNoData(String msg){
        state = STATE_NO_DATA;
        moreItemView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        TextView tx = (TextView)noDataView.findViewById(R.id.no_data_text);
        tx.setText(  msg);
    }

    /**
     * Changing these views directly does not update state.
     */
    public View getMoreItemView() {
        return moreItemView;
    }

    public View getNoDataView() {

        return noDataView;
    }
}
