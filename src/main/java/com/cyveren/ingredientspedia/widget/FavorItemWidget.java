/*
 * Shows the user's locally stored favorite ingredients as a paged list and syncs them with a
 * remote service. readFavorIngredients pulls PAGE_SIZE rows from IngredientRespository starting at
 * startPosition. It appends them to the list held by IngredientListView and advances the offset,
 * and the footer lets the user load the next page. A ModifyObserver registered with
 * FavoriteIngredientsManager keeps that list and offset in step when favorites are saved or
 * deleted, and free unregisters it. Sync sends saved and deleted ids, stores each returned
 * ingredient while a Handler drives a horizontal progress dialog, then resets the offset and
 * reloads from the first page.
 */
package com.cyveren.ingredientspedia.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.ingredientspedia.LoginActivity;
import com.cyveren.ingredientspedia.MainActivity;
import com.cyveren.ingredientspedia.R;
import com.cyveren.ingredientspedia.WebAPI;
import com.cyveren.ingredientspedia.bean.IngredientList;
import com.cyveren.ingredientspedia.common.Common;
import com.cyveren.ingredientspedia.common.FavoriteIngredientsManager;
import com.cyveren.ingredientspedia.common.ModifyObserver;
import com.cyveren.ingredientspedia.respository.IngredientRespository;
import com.cyveren.ingredientspedia.user.UserInfo;
import com.cyveren.lib.net.Protocol;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

public class FavorItemWidget extends MainItemWidget {
    private View root;
    private IngredientListView ingredientListView;

    /**
     * Rows per page; a read returning fewer rows than this is taken as the last page, and the
     * footer is removed.
     */
    private final int PAGE_SIZE = 8;

    /**
     * Offset of the next page to read, kept equal to the number of favorites in the list; the
     * observer shifts it on saves and deletes so paging neither skips nor repeats rows.
     */
    private int startPosition = 0;
    private ProgressDialog progressDialog;
    /**
     * Message codes for handler: PROGRESS_SHOW swaps the spinner for the horizontal dialog, and
     * PROGRESS_CHANGE updates it with arg1 as the item number, arg2 as the total and obj as the
     * title.
     */
    private static final int PROGRESS_SHOW = 10;
    private static final int PROGRESS_CHANGE = 11;

    public FavorItemWidget(MainActivity context) {
        super(context);
        root = View.inflate(context, R.layout.a_favor, null);

        observer = new ModifyObserver() {
            @Override
            public void onSaved(IngredientList.Ingredient ingredient) {
                // A newly saved favorite goes to the top and counts toward the offset, e.g. with 8
                // rows loaded plus one save, the next page is read from offset 9.
                ingredientListView.ingredients.add(0, ingredient);
                startPosition++;
                ingredientListView.updateView();
            }

            @Override
            public void onDeleted(IngredientList.Ingredient ingredient) {
                // Size before removal tells whether the deleted favorite was among the loaded
                // rows.
                int loaded = ingredientListView.ingredients.size();
                for (int i = 0; i < ingredientListView.ingredients.size(); i++) {
                    // Matches by id rather than by object, and removes only the first match.
                    if (ingredient.ingredient_id == ingredientListView.ingredients.get(i).ingredient_id) {
                        ingredientListView.ingredients.remove(i);
                        break;
                    }
                }
                // Only a loaded row moves the offset, and never below zero.
                if (startPosition != 0 && ingredientListView.ingredients.size() < loaded)
                    startPosition--;
                ingredientListView.updateView();
            }
        };

        // Registered before the first page loads, so changes made while reading are still applied;
        // free removes it.
        FavoriteIngredientsManager.addObserver(observer);
        initUI();
        readFavorIngredients();
    }

    private ModifyObserver observer;

    private TextView rightView;



    private void initUI() {
        TitleBar titleBar = (TitleBar) root.findViewById(R.id.title_bar);

        TextView centerView = (TextView) View.inflate(context, R.layout.v_title_text, null);
        centerView.setText(R.string.favor_title);
        titleBar.addCenterView(centerView);

        // The right title button serves as either login or sync; updateTitle sets its text from
        // the login state.
        rightView = (TextView) View.inflate(context, R.layout.v_title_right_button, null);
        titleBar.addRightView(rightView);
        updateTitle();
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users confirm before syncing; everyone else is sent to the login
                // screen instead.
                if (UserInfo.getInstance(context).hasLogin()) {
                    new AlertDialog.Builder(context).setMessage("点击“是”会把您收藏过的食材与豆果网云端进行同步。\n花费的时间取决于您收藏的食材数量。")
                            .setTitle("是否同步？").setPositiveButton("是", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestSynCollceted();

                        }
                    }).setNegativeButton("否", null).show();

                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    context.startActivity(intent);
                }
            }
        });

        ListView listView = (ListView) root.findViewById(R.id.favor_listview);
        // No header is passed, so the list's click positions map straight to indices in
        // ingredients.
        ingredientListView = new IngredientListView(context, listView, null);
        // Tapping the footer reads the next page from the current startPosition.
        ingredientListView.footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

            @Override
            public void onClick(View v) {
                readFavorIngredients();

            }
        });
    }

    /**
     * Reads one page synchronously from the repository and adds its size to startPosition before
     * any view update. Only the view refresh and the footer decision are posted to the UI thread.
     */
    private void readFavorIngredients() {
        ingredientListView.footer.showProgress();
        final ArrayList<IngredientList.Ingredient> ingredients = IngredientRespository.getFavorIngredients(startPosition, PAGE_SIZE);
        startPosition += ingredients.size();
        ingredientListView.ingredients.addAll(ingredients);
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ingredientListView.updateView();
                // A short page, e.g. 5 rows when PAGE_SIZE is 8, means no more favorites, so the
                // footer goes away; a full page keeps the load-more footer.
                if (ingredients.size() < PAGE_SIZE) {
                    ingredientListView.listView.removeFooterView(ingredientListView.footer);
                } else {
                    ingredientListView.footer.showMoreItem();
                }

            }
        });

    }

    /**
     * Sends the ids of locally saved favorites and of recorded deletions, then stores what the
     * server returns. The spinner from Common.showProgress stays up until the response arrives,
     * when the handler replaces it.
     */
    public void requestSynCollceted() {
        Common.showProgress(context, "联网中", "正在请求同步数据，请稍候。", false);
        // Reads from offset 0 with a limit of 500; the ids are turned into strings for the
        // request.
        ArrayList<IngredientList.Ingredient> ingredients = IngredientRespository.getFavorIngredients(0, 500);
        ArrayList<IngredientList.Ingredient> delIngredients = IngredientRespository.getDelFavorIngredients();
        ArrayList<String> collects = new ArrayList<>();
        ArrayList<String> deleteIds = new ArrayList<>();
        int size = ingredients.size();
        for (int i = 0; i < size; i++) {
            collects.add(String.valueOf(ingredients.get(i).ingredient_id));
        }
        size = delIngredients.size();
        for (int i = 0; i < size; i++) {
            deleteIds.add(String.valueOf(delIngredients.get(i).ingredient_id));
        }

        Protocol p = WebAPI.synUserCollects(context, collects, deleteIds);
        // The response is parsed as an IngredientList; both callbacks route UI work through
        // handler or runOnUiThread.
        p.startTrans(new Protocol.OnJsonProtocolResult(IngredientList.class) {

            @Override
            public void onResult(final Bean o) {
                IngredientList ingredientList = (IngredientList) o;
                int count = ingredientList.ingredients.size();
                // arg2 carries the total; the PROGRESS_SHOW case ignores both arguments.
                Message msg = Message.obtain(handler, PROGRESS_SHOW, 0, count);
                handler.sendMessage(msg);
                for (int i = 0; i < ingredientList.ingredients.size(); i++) {
                    // A failing save is logged and skipped, so the remaining items are still
                    // stored.
                    try {
                        IngredientList.Ingredient b = ingredientList.ingredients.get(i);
                        // Posted before the save, so the dialog reads item 3 of 10 while the third
                        // ingredient is being stored.
                        handler.sendMessage(handler.obtainMessage(PROGRESS_CHANGE, i + 1, count, b.title));
                        IngredientRespository.saveFavoriteIngredient(b);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Pending deletions are cleared only after the server has answered.
                IngredientRespository.clearDeletedFavorIngredients();
                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // progressDialog is created by the handler; this runs after the
                        // PROGRESS_SHOW message queued above.
                        progressDialog.dismiss();
                        try {
                            // Removing and then re-adding the footer restores it if a short page
                            // had removed it, without adding it twice.
                            ingredientListView.listView.removeFooterView(ingredientListView.footer);
                            ingredientListView.listView.addFooterView(ingredientListView.footer);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Offset and list are reset together so the reload starts at the first
                        // page of the synced data.
                        startPosition = 0;
                        ingredientListView.ingredients.clear();
                        readFavorIngredients();
                    }
                });
            }

            @Override
            public void onException(Exception e) {
                e.printStackTrace();
                // On failure the spinner is dismissed and a toast is shown; local favorites and
                // pending deletions are left as they were.
                Common.dismissProgress();
                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(context, "同步失败，请稍后重试。", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Dialog updates from the sync callback are queued here and run one at a time in order, so
     * PROGRESS_SHOW creates the dialog before any PROGRESS_CHANGE touches it.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case PROGRESS_SHOW:
                    // The indeterminate spinner is dropped before the horizontal dialog appears.
                    Common.dismissProgress();
                    showHorizontalProgress();
                    progressDialog.show();
                    break;
                case PROGRESS_CHANGE:
                    progressDialog.setProgress(msg.arg1);
                    progressDialog.setMax(msg.arg2);
                    String msgName = (String) msg.obj;
                    // Titles are cut to 15 characters, e.g. a 20-character title shows only its
                    // first 15.
                    if (msgName.length() > 15)
                        msgName = msgName.substring(0, 15);
                    progressDialog.setMessage("正在同步第" + msg.arg1 + "个，共" + msg.arg2 + "个\n" + msgName);
                    break;
            }
        }
    };



    /**
     * Builds a new non-cancelable horizontal dialog for each sync; the first PROGRESS_CHANGE
     * overwrites its max and progress.
     */
    private void showHorizontalProgress() {
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("正在同步");
            progressDialog.setMessage("正在同步您的收藏，请稍候。");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume(Intent intent) {
        // Refreshes the title on resume, since the login button may have opened LoginActivity.
        freshUI();
    }

    @Override
    public void free() {
        // Unregisters the observer so the manager stops calling into this widget.
        FavoriteIngredientsManager.deleteObserver(observer);
    }

    @Override
    public View getView() {
        return root;
    }

    @Override
    public void onShow(Intent intent) {
        freshUI();
    }

    /**
     * Logged-in users get a sync button and the hint text is hidden; everyone else sees the hint
     * and a login button.
     */
    private void updateTitle() {
        if (UserInfo.getInstance(context).hasLogin()) {
            root.findViewById(R.id.favor_text).setVisibility(View.GONE);
            rightView.setText("同步");
        } else {
            root.findViewById(R.id.favor_text).setVisibility(View.VISIBLE);
            rightView.setText("登录");
        }
    }

    private void freshUI() {
        updateTitle();
        ingredientListView.updateView();
    }

}
