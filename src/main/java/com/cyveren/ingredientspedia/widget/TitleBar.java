/*
 * A title bar with left, center and right LinearLayout slots, looked up by id once inflation ends;
 * callers append views to a slot, or empty one slot or all three.
 */
package com.cyveren.ingredientspedia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyveren.ingredientspedia.R;

public class TitleBar extends RelativeLayout {
    private LinearLayout leftContainer;
    private LinearLayout rightContainer;
    private LinearLayout centerContainer;
    public TitleBar(Context context) {
        super(context);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The add and clear methods use these fields, so they only work on a TitleBar inflated
        // from XML whose layout has all three ids.
        leftContainer = (LinearLayout) findViewById(R.id.title_bar_left_container);
        rightContainer = (LinearLayout)findViewById(R.id.title_bar_right_container);
        centerContainer = (LinearLayout)findViewById(R.id.title_bar_center_container);
    }

    /**
     * Views are appended after any already in the slot; call clearLeftView first to replace them.
     */
    public void addLeftView(View v){
        leftContainer.addView(v);
    }

    public void addRightView(View v){
        rightContainer.addView(v);
    }

    public void addCenterView(View v){
        centerContainer.addView(v);
    }

    /**
     * Empties the center, left and right slots, in that order.
     */
    public void clearAll(){
        clearCenterView();
        clearLeftView();
        clearRightView();
    }

    public void clearLeftView(){
        leftContainer.removeAllViews();
    }

    public void clearRightView(){
        rightContainer.removeAllViews();
    }
    public void clearCenterView(){
        centerContainer.removeAllViews();
    }

}
