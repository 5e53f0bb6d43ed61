/*
 * Base for screen sections bound to a BaseActivity: subclasses supply a view, react when the
 * section is shown or resumed, and release resources in free.
 */
package com.cyveren.ingredientspedia.widget;

import android.content.Intent;
import android.view.View;

import com.cyveren.ingredientspedia.BaseActivity;

public abstract class MainItemWidget {
    protected BaseActivity context;

    public MainItemWidget(BaseActivity context) {
        this.context = context;
    }

    public abstract View getView();

    public abstract void onShow(Intent intent);

    public abstract void onResume(Intent intent);

    /**
     * By default no key is consumed; subclasses override this to handle one and return true.
     */
    public boolean onKeyDown(int keyCode) {
        return false;
    }


    public abstract void free();
}
