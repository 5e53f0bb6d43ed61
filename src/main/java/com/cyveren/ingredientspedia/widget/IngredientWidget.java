/*
 * Shows one ingredient's details: a side menu of eight section titles, a content area whose single
 * child is swapped when a title is tapped, a favourite toggle saved through IngredientRespository,
 * and a horizontal drag that slides the content container over the menu. onFinishInflate must run
 * before initViews, because init looks up the child views that initViews fills. For touches,
 * onInterceptTouchEvent and setDraggingState decide when a horizontal move becomes a drag. On
 * release, onTouchEvent reads the fling velocity and starts the Scroller. dispatchDraw then moves
 * the content container frame by frame until the scroll ends.
 */
package com.cyveren.ingredientspedia.widget;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.cyveren.ingredientspedia.R;
import com.cyveren.ingredientspedia.bean.IngredientList;
import com.cyveren.ingredientspedia.respository.IngredientRespository;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ImageViewHolder;

import java.util.HashMap;

public class IngredientWidget extends RelativeLayout {
    private LinearLayout contentLayout;
    private LinearLayout menuLayout;
    private View contentContainer;
    private View menuContainer;
    private TextView titleView;
    private Context context;
    private ImageView favorImageView;

    /**
     * Titles in display order; each title's index is its key in viewHolders. In initViews, index 1
     * gets the nutrition list and index 7 opens recipes instead of showing content.
     */
    private String[] menuTitles = new String[]{"食材介绍", "营养信息", "营养价值", "使用效果", "适用人群", "如何挑选", "储存方法", "相关菜谱"};

    /**
     * Index of the highlighted menu entry whose content is shown; it starts at 0, so the first
     * title and section appear after setup.
     */
    private int selectMenuIndex = 0;
    /**
     * Filled by initViews with one holder per menu index, keys 0 to 7; click handlers use it to
     * find the previous selection and the content to show.
     */
    private HashMap<Integer, ViewHolder> viewHolders = new HashMap<Integer, ViewHolder>();


    /**
     * A release must exceed this horizontal velocity, in the units from
     * computeCurrentVelocity(mMaximumVelocity), to snap the content open or closed.
     */
    private static final int SNAP_VELOCITY = 300;

    /**
     * To start a drag, horizontal movement must exceed this scaled slop while vertical movement
     * stays under it; a fling also needs the drag distance to exceed it.
     */
    private int mTouchSlop;

    /**
     * Passed as the units argument of computeCurrentVelocity when a drag is released.
     */
    private int mMaximumVelocity;

    /**
     * Position of the last motion event.
     */
    private float lastMotionX;
    /**
     * Vertical start of the gesture, recorded on ACTION_DOWN in onInterceptTouchEvent and compared
     * in setDraggingState to reject mostly vertical moves.
     */
    private float lastMotionY;

    /**
     * A view is not currently being dragged or animated.
     */
    private static final int STATE_REST = 0;

    /**
     * A view is currently being dragged. The position is currently changing as
     * a result of a drag or fling.
     */
    private static final int STATE_DRAGGING = 1;

    /**
     * The current state of the view: one of {@link #STATE_REST} or
     * {@link #STATE_DRAGGING}
     */
    private int state;

    /**
     * Determines speed during touch scrolling
     */
    private VelocityTracker velocityTracker;

    /**
     * True while pending long presses of the children may still fire; cleared
     * once a drag starts.
     */
    private boolean allowLongPress;

    /**
     * True if the user has selected the favorite.
     */
    private boolean hasFavor;
    /**
     * Animates the content container sliding over the menu.
     */
    private Scroller mScroller;
    /**
     * Horizontal distance of the current drag.
     */
    private int deltaX;

    public IngredientWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public IngredientWidget(Context context) {
        this(context, null, 0);
        this.context = context;
    }

    /**
     * Both shorter constructors delegate here; the stored context is used to inflate menu items,
     * content views and the recipe dialog.
     */
    public IngredientWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        // Children are inflated by this point, so the findViewById lookups in init can succeed.
        super.onFinishInflate();

        init();
    }

    private void init() {
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

        // The same Scroller drives the snap animation; while it runs, onTouchEvent ignores input
        // and dispatchDraw keeps repositioning the content.
        mScroller = new Scroller(getContext());

        contentContainer = findViewById(R.id.ingredient_content_container);
        menuContainer = findViewById(R.id.ingredient_menu_container);
        contentLayout = (LinearLayout) findViewById(R.id.ingredient_content_layout);
        menuLayout = (LinearLayout) findViewById(R.id.ingredient_menu_layout);

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);

        // Inflated without a parent and then placed in the title bar's centre; its text tracks the
        // selected menu title.
        titleView = (TextView) View.inflate(context, R.layout.v_title_text, null);
        titleView.setText(menuTitles[selectMenuIndex]);

        titleBar.addCenterView(titleView);
        favorImageView = (ImageView) findViewById(R.id.ingredient_favor_img);
    }

    /**
     * Builds a menu item and a content view for every title, appends the items to menuLayout, and
     * shows the selected section; each call appends another full set of menu items.
     */
    public void initViews(final IngredientList.Ingredient ingredient) {
        // The ingredient counts as a favourite when the repository returns a record for its id.
        if (IngredientRespository.getIngredient(ingredient.ingredient_id) == null) {
            hasFavor = false;
        } else {
            hasFavor = true;
        }
        if (hasFavor) {
            favorImageView.setImageResource(R.drawable.btn_ingre_favor_focus);
        } else {
            favorImageView.setImageResource(R.drawable.btn_ingre_favor_normal);
        }
        // Each tap flips the flag, the icon and the stored favourite together, so all three stay
        // in step.
        favorImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasFavor) {
                    hasFavor = false;
                    favorImageView.setImageResource(R.drawable.btn_ingre_favor_normal);
                    IngredientRespository.removeFavorite(ingredient);
                } else {
                    hasFavor = true;
                    favorImageView.setImageResource(R.drawable.btn_ingre_favor_focus);
                    IngredientRespository.saveFavoriteIngredient(ingredient);
                }
            }
        });


        // Aligned with menuTitles by index; entries 1 and 7 are empty because index 1 shows the
        // nutrition list and index 7 opens recipes, so neither reads its text.
        String[] textStrings = {ingredient.introduction, "", ingredient.value, ingredient.effect, ingredient.appropriate, ingredient.selection, ingredient.storage, ""};
        for (int i = 0; i < menuTitles.length; i++) {
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.menuText = (TextView) View.inflate(context, R.layout.v_ingredient_menu_item, null);
            viewHolder.menuText.setText(menuTitles[i]);
            menuLayout.addView(viewHolder.menuText);
            // A final copy of the loop index so the click handler can keep the index it was
            // created for.
            final int index = i;
            viewHolder.menuText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The previous item is looked up by the old selectMenuIndex, so this line must
                    // run before the assignment below updates it.
                    viewHolders.get(selectMenuIndex).menuText.setBackgroundResource(R.drawable.menu_normal);
                    viewHolder.menuText.setBackgroundResource(R.drawable.menu_focus);
                    selectMenuIndex = index;
                    // Index 7 leaves the title and content as they are and hands off to
                    // gotoRecipe.
                    if (index == 7) {
                        gotoRecipe(ingredient);
                    } else {
                        titleView.setText(menuTitles[selectMenuIndex]);
                        // The content area holds one section view at a time, so it is cleared
                        // before the chosen view is added.
                        contentLayout.removeAllViews();
                        contentLayout.addView(viewHolders.get(selectMenuIndex).contentView);
                    }
                }
            });
            // Index 1 shows a list with one row per nutrition entry instead of the text layout.
            if (i == 1) {
                viewHolder.contentView = View.inflate(context, R.layout.v_ingredient_nutrition_list, null);
                ListView nutritionListView = (ListView) viewHolder.contentView.findViewById(R.id.ingredient_nutrition_listview);

                nutritionListView.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        // The list relies on getCount and getView; getItem and getItemId return
                        // null and 0.
                        return ingredient.nutritions.size();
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
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // A new row is inflated on every call, and convertView is not reused.
                        View view = View.inflate(IngredientWidget.this.context, R.layout.v_ingredient_nutrition_list_item, null);

                        IngredientList.Nutrition nutrition = ingredient.nutritions.get(position);
                        ((TextView) view.findViewById(R.id.ingredient_nutrition_name)).setText(nutrition.name);
                        ((TextView) view.findViewById(R.id.ingredient_nutrition_count)).setText("" + nutrition.count);
                        return view;
                    }
                });
            } else {
                // Every other index uses the text layout: name, calories, category and image at
                // the top, then that section's text.
                viewHolder.contentView = View.inflate(context, R.layout.v_ingredient_content_text, null);
                ((TextView) viewHolder.contentView.findViewById(R.id.ingredient_content_name)).setText(ingredient.title);
                ((TextView) viewHolder.contentView.findViewById(R.id.ingredient_content_calory)).setText("热量：" + ingredient.calories);
                ((TextView) viewHolder.contentView.findViewById(R.id.ingredient_content_category)).setText("分类：" + ingredient.category_name);
                ImageView imageView = (ImageView) viewHolder.contentView.findViewById(R.id.ingredient_content_img);
                ImageViewHolder imageViewHolder = new ImageViewHolder(getContext());
                // The image is requested only when thumb_path has text; otherwise the layout's own
                // image stays.
                if (!Tools.isEmptyString(ingredient.thumb_path)) {
                    imageViewHolder.request(imageView, R.drawable.image_default_color, ingredient.thumb_path);
                }
                viewHolder.contentText = (TextView) viewHolder.contentView.findViewById(R.id.ingredient_content_text);
                viewHolder.contentText.setText(textStrings[i]);
            }

            viewHolders.put(i, viewHolder);
        }
        // On the first call selectMenuIndex is 0, so the introduction section is shown.
        contentLayout.addView(viewHolders.get(selectMenuIndex).contentView);
    }

    /**
     * Tries to start a recipe-list activity by explicit component, then the same activity class in
     * a second package. Both carry list type 3 and the ingredient title as search key and title.
     * Only when both startActivity calls throw does it show a dialog that offers to open a
     * download address in the browser.
     */
    private void gotoRecipe(final IngredientList.Ingredient ingredient) {
        try {
            Intent intent = new Intent();
            ComponentName comp = new ComponentName("com.cyveren.recipe", "com.cyveren.recipe.RecipeListActivity");
            intent.setComponent(comp);
            intent.putExtra("recipe_list_type", 3);
            intent.putExtra("recipe_list_search_key", ingredient.title);
            intent.putExtra("recipe_list_title", ingredient.title);
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent();
                ComponentName comp = new ComponentName("com.cyveren.google.recipe", "com.cyveren.recipe.RecipeListActivity");
                intent.setComponent(comp);
                intent.putExtra("recipe_list_type", 3);
                intent.putExtra("recipe_list_search_key", ingredient.title);
                intent.putExtra("recipe_list_title", ingredient.title);
                context.startActivity(intent);
            } catch (Exception e2) {
                // "Yes" opens the address through ACTION_VIEW; "No" cancels the dialog.
                new AlertDialog.Builder(context)
                        .setTitle("下载提示")
                        .setMessage("您还没有安装豆果美食，是否跳转到浏览器下载？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {//添加确定按钮
                            @Override
                            public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                                Uri uri = Uri.parse("http://downloads.example/apk/latest.apk");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);
                            }
                        })
                        .setNegativeButton("否", new DialogInterface.OnClickListener() {//添加返回按钮
                            @Override
                            public void onClick(DialogInterface dialog, int which) {//响应事件
                                dialog.cancel();
                            }
                        }).show();
            }
        }
    }

    /**
     * True while a snap animation started in onTouchEvent has not finished.
     */
    public boolean isScrolling() {
        return !mScroller.isFinished();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionX = x;
                lastMotionY = y;

                allowLongPress = true;

                /*
                 * If being flinged and user touches the screen, initiate drag;
                 * otherwise don't. mScroller.isFinished should be false when
                 * being flinged.
                 */
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                // abortAnimation runs first and leaves the Scroller finished, so at this point
                // state is always STATE_REST.
                state = mScroller.isFinished() ? STATE_REST : STATE_DRAGGING;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release the drag
                clearChildrenCache();
                break;

            case MotionEvent.ACTION_MOVE:
                // A move can switch state to STATE_DRAGGING; from then on the method returns true,
                // and the rest of the gesture goes to onTouchEvent.
                setDraggingState(x, y);
                break;
        }

        /*
         * The only time we want to intercept motion events is if we are in the
         * drag mode.
         */
        return state != STATE_REST;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While an animation runs the event is ignored, but the method still returns true, so this
        // view keeps receiving the gesture.
        if (mScroller.isFinished()) {
            final int action = event.getAction();

            // The tracker is created on the first event of a gesture and released by
            // clearVelcityTracker on up or cancel.
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(event);

            final float x = event.getX();
            final float y = event.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Remember where the motion event started
                    lastMotionX = x;

                    break;
                case MotionEvent.ACTION_MOVE:
                    setDraggingState((int) x, (int) y);

                    if (state != STATE_DRAGGING)
                        break;

                    // Positive when the finger has moved left from its start: for example,
                    // starting at x=200 and now at 150 gives 50.
                    this.deltaX = (int) (lastMotionX - x);

                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Release the drag

                    if (state == STATE_DRAGGING) {
                        final VelocityTracker velocityTracker = this.velocityTracker;
                        velocityTracker.computeCurrentVelocity(mMaximumVelocity);
                        int velocityX = (int) velocityTracker.getXVelocity();

                        deltaX = (int) (lastMotionX - x);

                        // A fast rightward release moves the content's right edge to the menu
                        // container's right edge over 500 ms. For example, with the content's
                        // right at 100 and the menu's right at 400, this calls startScroll(100, 0,
                        // 300, 0, 500). A fast leftward release moves it to the menu's left edge
                        // instead. A slow or short release starts nothing.
                        if (velocityX > SNAP_VELOCITY && Math.abs(this.deltaX) > mTouchSlop) {
                            mScroller.startScroll(contentContainer.getRight(), 0, menuContainer.getRight() - contentContainer.getRight(), 0, 500);
                        } else if (velocityX < -SNAP_VELOCITY && Math.abs(this.deltaX) > mTouchSlop) {
                            mScroller.startScroll(contentContainer.getRight(), 0, menuContainer.getLeft() - contentContainer.getRight(), 0, 500);
                        }
                        // Triggers dispatchDraw, which advances the Scroller and keeps posting
                        // frames until it finishes.
                        postInvalidate();

                        clearChildrenCache();
                    }

                    // Runs on every up or cancel, dragging or not, so each gesture starts with a
                    // fresh tracker and state STATE_REST.
                    clearVelcityTracker();

                    allowLongPress = false;

                    state = STATE_REST;

                    break;
            }

        }
        return true;
    }

    /**
     * With a slop of 16, a move of 20 px sideways and 5 px vertically starts a drag. A vertical
     * move of 16 or more does not, because the vertical test is strictly less than the slop.
     */
    private void setDraggingState(int x, int y) {
        final int xDiff = (int) Math.abs(x - lastMotionX);
        final int yDiff = (int) Math.abs(y - lastMotionY);


        final boolean xMoved = xDiff > mTouchSlop;
        final boolean yWithinSlop = yDiff < mTouchSlop;

        if (xMoved && yWithinSlop) {

            state = STATE_DRAGGING;

            // A horizontal drag has started
            enableChildrenCache();

            // Either way, cancel any pending longpress
            if (allowLongPress) {
                allowLongPress = false;
                // Try canceling the long press. It could also have been scheduled
                // by a distant descendant, so use the allowLongPress flag to block
                // everything
                final int cnt = getChildCount();
                for (int i = 0; i < cnt; i++) {
                    View currentScreen = getChildAt(i);
                    currentScreen.cancelLongPress();
                }
            }

            // Disallow intercept for the next events.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Recycling returns the tracker to its pool; setting the field to null makes the next gesture
     * obtain a new one.
     */
    private void clearVelcityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Children are drawn from cache while a drag is in progress; clearChildrenCache turns this off
     * on release.
     */
    void enableChildrenCache() {
        setChildrenDrawnWithCacheEnabled(true);
    }

    void clearChildrenCache() {
        setChildrenDrawnWithCacheEnabled(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Each frame moves the content so its right edge sits at the scroller's current X, then
        // asks for another frame until the scroller finishes; the last step reaches the final X.
        // The position is set by layout(), so a later layout pass can move it back.
        boolean scrolling = mScroller.computeScrollOffset();
        if (scrolling) {
            final int right = mScroller.getCurrX();

            contentContainer.layout(right - contentContainer.getWidth(), contentContainer.getTop(), right, contentContainer.getBottom());
            postInvalidate();
        }
    }


    /**
     * menuText and contentView are set for every index; contentText is set only for the text
     * sections, so it stays null for index 1.
     */
    private class ViewHolder {
        public TextView menuText;
        public View contentView;
        public TextView contentText;
    }
}
