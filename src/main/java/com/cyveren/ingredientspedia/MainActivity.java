/*
 * Hosts a two-tab screen (home and favorites) in which each tab is a MainItemWidget placed alone
 * into a container view. A tab click does not swap views itself: it restarts this activity with an
 * index extra, and the intent comes back through onNewIntent into init(Intent). That method
 * updates the bottom icons, fetches or lazily builds the widget, puts it in the container and
 * calls onShow. At creation the activity also requests a system broadcast whose bean, kept in the
 * broadcast field, may later show a dialog; its outcome is recorded through
 * AppBroadcastRespository. Exit, whether confirmed with the back key or reached through
 * destruction, starts a background purge of image cache entries older than seven days.
 */
package com.cyveren.ingredientspedia;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.ingredientspedia.bean.BroadcastBean;
import com.cyveren.ingredientspedia.common.Common;
import com.cyveren.ingredientspedia.common.DownloadPackage;
import com.cyveren.ingredientspedia.respository.AppBroadcastRespository;
import com.cyveren.ingredientspedia.widget.FavorItemWidget;
import com.cyveren.ingredientspedia.widget.HomeItemWidget;
import com.cyveren.ingredientspedia.widget.MainItemWidget;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.CalendarHelper;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

public class MainActivity extends BaseActivity {

    public static final int MAIN_ITEM_HOME = 0;//首页
    public static final int MAIN_ITEM_FAVOR = 1;
    private Drawable homeFocusDrawable;
    private Drawable favorFocusDrawable;
    /**
     * Each row holds a tab's text view id, image view id, normal icon and focused icon, in that
     * column order, and the row index matches MAIN_ITEM_HOME or MAIN_ITEM_FAVOR.
     */
    public static final int[][] ICON_DRAWABLES = new int[][]{
            {R.id.bottom_home_text, R.id.bottom_home_image, R.drawable.btn_home_normal, R.drawable.btn_home_focus},
            {R.id.bottom_favor_text, R.id.bottom_favor_image, R.drawable.btn_favor_normal, R.drawable.btn_favor_focus},
    };
    /**
     * Cache of tab widgets indexed by MAIN_ITEM_* and filled on first use by getView, so switching
     * tabs reuses a widget instead of rebuilding it; free() releases every non-null slot.
     */
    private MainItemWidget[] widgets = new MainItemWidget[3];

    private ViewGroup container;
    private MainItemWidget currentView;
    /**
     * Starts at home, so the first init passes equal focus and blur indexes and no icon is reset.
     */
    private int lastClickIndex = 0;

    /**
     * Set only when requestBroadcast succeeds, then read by the dialogs and by downloadApk.
     */
    private BroadcastBean broadcast;
    private Handler handler = new Handler();//控制dialog

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_main);

        // When the running package name differs from the expected one, a warning dialog offers the
        // market details page for the expected package; setup below still runs.
        if(!getApplicationInfo().packageName.equals("com.cyveren.ingredientspedia")){
            new AlertDialog.Builder(context).setTitle("郑重提示")
                    .setMessage("我们发现您使用的不是豆果网发布的《豆果吃得明白》。此应用可能是有人恶意仿冒且带有病毒或木马，请您立即下载正版《豆果吃得明白》")
                    .setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse("market://details?id=com.cyveren.ingredientspedia");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        }
                    }).show();
        }

        homeFocusDrawable = getResources().getDrawable(R.drawable.bar_bottom_home_focus);
        favorFocusDrawable = getResources().getDrawable(R.drawable.bar_bottom_favor_focus);

        container = (ViewGroup) findViewById(R.id.main_item_container);
        findViewById(R.id.bottom_home_cointer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the tab already shown does nothing.
                if (lastClickIndex != MAIN_ITEM_HOME) {
                    init(MAIN_ITEM_HOME);
                }
            }
        });
        findViewById(R.id.bottom_favor_cointer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastClickIndex != MAIN_ITEM_FAVOR) {
                    init(MAIN_ITEM_FAVOR);
                }
            }
        });

        // An intent without the index extra falls back to the home tab inside init(Intent).
        init(getIntent());
        requestBroadcast();

    }

    /**
     * 控制icon图标显示
     *
     * @param focusIndex 选中项index
     * @param blurIndex  <0 不需要复位其他项图标, 否则恢复其他项图标，无选中状态
     */
    private void initToolbarIcon(int focusIndex, int blurIndex) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.segment_control);
        // Only two backgrounds exist, so any index other than home gets the favorites background.
        if (focusIndex == MAIN_ITEM_HOME) {
            layout.setBackgroundDrawable(homeFocusDrawable);
        } else {
            layout.setBackgroundDrawable(favorFocusDrawable);
        }

        ((TextView) findViewById(ICON_DRAWABLES[focusIndex][0])).setTextColor(getResources().getColor(R.color.text_blue));
        ImageView imageView = (ImageView) findViewById(ICON_DRAWABLES[focusIndex][1]);
        imageView.setImageResource(ICON_DRAWABLES[focusIndex][3]);

        // Example: going from favorites (1) to home (0) gives home blue text and its focus icon,
        // and favorites gray text and its normal icon.
        if (blurIndex >= 0 && blurIndex != focusIndex) {
            ((TextView) findViewById(ICON_DRAWABLES[blurIndex][0])).setTextColor(getResources().getColor(R.color.text_gray));
            ((ImageView) findViewById(ICON_DRAWABLES[blurIndex][1])).setImageResource(ICON_DRAWABLES[blurIndex][2]);
        }
    }

    /**
     * With FLAG_ACTIVITY_SINGLE_TOP, a relaunch while this activity is on top reaches onNewIntent
     * instead of creating a new instance, so the tab switch runs through init(Intent) with this
     * index.
     */
    private void init(int position) {
        Intent i = new Intent();
        i.setClass(context, MainActivity.class);
        i.putExtra("main_index_key", position);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Only the visible widget is resumed, with a null intent; cached hidden widgets get no
        // call.
        if (currentView != null) {
            currentView.onResume(null);
        }
        MobclickAgent.onResume(context);
    }

    @Override
    protected void onShaking() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeSensorEventListener();
        MobclickAgent.onPause(context);
    }

    /**
     * Builds the widget on first request and caches it; an index other than the two handled cases
     * leaves the slot null and returns null.
     */
    private MainItemWidget getView(int index) {
        if (widgets[index] == null) {
            switch (index) {
                case MAIN_ITEM_HOME:
                    widgets[index] = new HomeItemWidget(this);
                    break;
                case MAIN_ITEM_FAVOR:
                    widgets[index] = new FavorItemWidget(this);
                    break;
            }
        }
        return widgets[index];
    }

    @Override
    protected void onNewIntent(Intent intent) {
        init(intent);
    }

    private void init(Intent intent) {
        // A missing extra yields -1, which maps to home.
        int index = intent.getIntExtra("main_index_key", -1);
        if (index == -1) {
            index = MAIN_ITEM_HOME;
        }
        // Must run before lastClickIndex is overwritten, because the old value names the tab whose
        // icon is reset.
        initToolbarIcon(index, lastClickIndex);
        lastClickIndex = index;

        currentView = getView(index);
        // Cached widgets reuse the same view, and Android rejects adding a view that still has a
        // parent, so the container is emptied first and always holds one view.
        container.removeAllViews();
        currentView.getView().setLayoutParams(new TableLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        container.addView(currentView.getView());
        // The widget receives the intent so it can read any extras passed with the switch.
        currentView.onShow(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void showDownloadDialog() {
        // Nothing is shown when App.hideUpdateNotice is set. Item 0 opens the store listing, item
        // 1 starts the in-app package download.
        if (!App.hideUpdateNotice) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // If the store package is installed its URL handler activity is targeted
                        // directly; a failure to start it, or no such package, falls back to the
                        // web listing.
                        if (isGooglePlayAvailable("com.android.vending")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
                                intent.setData(Uri.parse("market://details?id=com.cyveren.ingredientspedia"));
                                startActivity(intent);
                            } catch (Exception e) {
                                Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=com.cyveren.ingredientspedia");
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(it);
                            }
                        } else {
                            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=com.cyveren.ingredientspedia");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        }
                    } else if (which == 1) {
                        downloadApk();
                    }
                }
            };
            String[] menuItem = {"电子市场（推荐）", "豆果官方下载"};
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.drawable.icon);
            builder.setTitle("请选择下载方式");
            builder.setItems(menuItem, clickListener);
            builder.show();
        }
    }

    /**
     * Any package info found counts as installed; NameNotFoundException leaves it null and gives
     * false.
     */
    private boolean isGooglePlayAvailable(String packagename) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Precondition: broadcast is non-null, as it is when reached from the confirm button of
     * showSystemNotification; its content is the download source.
     */
    private void downloadApk() {
        Toast.makeText(context, "开始下载", Toast.LENGTH_SHORT).show();
        Logger.e("broadcast.content: " + broadcast.content);
        new DownloadPackage(context, broadcast.content, getResources().getString(R.string.app_name), "更新中....");
    }

    @Override
    public void free() {
        // Frees every widget built so far; slots never requested stay null and are skipped.
        for (int i = 0; i < widgets.length; i++) {
            if (widgets[i] != null) {
                widgets[i].free();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean f = false;
        // Back presses open the exit confirmation and return true, so default handling does not
        // finish the activity.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            exitApp();
            f = true;
        } else {
            f = super.onKeyDown(keyCode, event);
        }

        return f;
    }

    protected void exitApp() {
        Common.builder(context).setTitle("提示").setMessage("确定退出豆果吃得明白?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                // The same purge also starts from onDestroy, which finish leads to.
                clearExpiredCache();
            }
        }).setNegativeButton("取消", null).show();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearExpiredCache();
    }

    private void clearExpiredCache() {
        // Runs on a new thread so cache removal stays off the UI thread.
        new Thread() {
            public void run() {
                // 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms; the long literal keeps the product in
                // long arithmetic, and entries older than now minus this are removed.
                long sevenDaysMillis = 1000l * 60 * 60 * 24 * 7;
                ImageCacheProtocol.removeExpired(getApplicationContext(), System.currentTimeMillis() - sevenDaysMillis);
            }
        }.start();
    }

    private void requestBroadcast() {
        // On success the request time is saved as a formatted string under
        // "last_request_broadcast_time", the bean is kept, and the dialog is posted one second
        // later; failures are ignored.
        WebAPI.getSystemNotification(context).startTrans(new Protocol.OnJsonProtocolResult(BroadcastBean.class) {

            @Override
            public void onResult(Bean o) {
                Calendar calendar = Calendar.getInstance();
                SharePersistent.getInstance().savePerference(context, "last_request_broadcast_time", CalendarHelper.getCalendarFormatString(calendar));
                broadcast = (BroadcastBean) o;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed check skips the dialog if the activity is already finishing.
                        if (broadcast != null && !isFinishing()) {
                            showSystemNotification();
                        }
                    }
                }, 1000);

            }

            @Override
            public void onException(Exception e) {

            }
        });

    }

    private void showSystemNotification() {
        // Requires notices not hidden and non-empty content; types 1 and 5 are also skipped when
        // the app named by remark is installed.
        if (!App.hideUpdateNotice && !Tools.isEmptyString(broadcast.content)) {
            if (broadcast.type == 1 || broadcast.type == 5) {
                if (Tool.hasAppInstalled(getApplicationContext(), broadcast.remark)) {
                    return;
                }
            }
            // Confirm marks the broadcast confirmed and saves it, then type 1 opens content as a
            // URI and type 6 opens the download choice; other types only save. Any exception is
            // swallowed.
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        broadcast.isConfirmed = true;
                        AppBroadcastRespository.getInstance(getApplicationContext()).saveBroadcast(broadcast);
                        if (broadcast.type == 0) {
                            // do nothing

                        } else if (broadcast.type == 1) {

                            Uri uri = Uri.parse(broadcast.content);
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        } else if (broadcast.type == 6) {

                            showDownloadDialog();

                        }
                    } catch (Exception e) {
                    }
                }
            };
            // Cancel saves the broadcast only if its id is not stored yet, so an earlier confirmed
            // record is kept.
            DialogInterface.OnClickListener canceListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    {
                        if (!AppBroadcastRespository.getInstance(getApplicationContext()).containsBroadcast(broadcast.id)) {
                            AppBroadcastRespository.getInstance(getApplicationContext()).saveBroadcast(broadcast);
                        }
                    }
                }
            };
            // The stored copy decides repetition: obliged 0 is never shown again once stored,
            // obliged 1 is shown until confirmed, other values every time. Example: stored with
            // obliged 1 and isConfirmed false shows again.
            BroadcastBean bean = AppBroadcastRespository.getInstance(getApplicationContext()).get(broadcast.id);
            if (bean != null) {
                if (bean.obliged == 0) {
                    return;
                } else if (bean.obliged == 1) {
                    if (bean.isConfirmed) {
                        return;
                    }
                }
            }
            // Message and both button labels come from the broadcast bean.
            Common.builder(context).setTitle("提示").setMessage(broadcast.text)
                    .setNegativeButton(broadcast.cancel, canceListener)
                    .setPositiveButton(broadcast.confirm, onClickListener).show();
        }

    }


}
