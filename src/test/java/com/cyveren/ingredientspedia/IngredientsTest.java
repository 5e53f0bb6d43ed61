/*
 * Robolectric tests of the ingredient screens driven through their views: the home grid, category
 * lists paged eight at a time, search with its recent queries, the folding detail screen, and
 * favourites kept in IngredientRespository and synced with the test server. Several static helpers
 * are package-visible so other tests can reuse them, as AccountTest does with loginAs. Item counts
 * always subtract footer rows, because the adapter counts the more_items footer too.
 */
package com.cyveren.ingredientspedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cyveren.ingredientspedia.bean.CategoryList;
import com.cyveren.ingredientspedia.bean.IngredientList;
import com.cyveren.ingredientspedia.bean.UserRegistBean;
import com.cyveren.ingredientspedia.respository.IngredientRespository;
import com.cyveren.ingredientspedia.user.LoginModel;
import com.cyveren.ingredientspedia.user.UserInfo;
import com.cyveren.lib.net.Protocol;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Categories, lists, search, the detail screen and favourites.
 */
public class IngredientsTest extends JobTestBase {

	@Test
	public void homeShowsCategoriesThreeARowAndOpensThem() {
		MainActivity main = start(MainActivity.class, new Intent());
		ListView home = main.findViewById(R.id.home_listview);
		// Four rows of three categories; the first cell is "蔬菜" with the cate_1 picture, and the
		// last row's third cell is "饮品".
		assertEquals(4, home.getAdapter().getCount());
		View row = home.getAdapter().getView(0, null, home);
		assertEquals("蔬菜", text(row, R.id.home_image_name));
		assertEquals(R.drawable.cate_1, shadowOf(((ImageView) row.findViewById(R.id.home_image)).getDrawable()).getCreatedFromResId());
		View lastRow = home.getAdapter().getView(3, null, home);
		assertEquals("饮品", text(((ViewGroup) lastRow.findViewById(R.id.home_container3)), R.id.home_image_name));

		assertTrue(row.findViewById(R.id.home_image_category).performClick());
		Intent list = nextStarted(main);
		assertEquals(IngredientListActivity.class.getName(), list.getComponent().getClassName());
		// Tapping a cell opens the list with the Category under the "categary" key, id 1 for the
		// first cell.
		assertEquals(1, ((CategoryList.Category) list.getSerializableExtra("categary")).id);

		((ViewGroup) main.findViewById(R.id.title_bar_right_container)).getChildAt(0).performClick();
		// The title bar's first right-hand button opens settings.
		assertEquals(SettingActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	/** The intent the home tab's category cell at index (0 = 蔬菜, 1 = 水果, ...) starts. */
	static Intent categoryIntent(int index) {
		MainActivity main = start(MainActivity.class, new Intent());
		ListView home = main.findViewById(R.id.home_listview);
		// Row index/3 and cell index%3: index 4 gives row 1 and cell 1, which is home_container2.
		View row = home.getAdapter().getView(index / 3, null, home);
		int[] cells = { R.id.home_container1, R.id.home_container2, R.id.home_container3 };
		row.findViewById(cells[index % 3]).findViewById(R.id.home_image_category).performClick();
		return nextStarted(main);
	}

	static ListView list(Activity activity, int id) {
		return activity.findViewById(id);
	}

	/**
	 * Example: a first page of 8 items plus the footer counts 9 in the adapter, and 9 - 1 = 8.
	 */
	static int items(ListView listView) {
		return listView.getAdapter().getCount() - listView.getFooterViewsCount();
	}

	@Test
	public void categoryListPagesUntilAShortPage() {
		IngredientListActivity activity = start(IngredientListActivity.class, categoryIntent(0));
		ListView listView = list(activity, R.id.ingredient_listview);
		idleUntil("first page", () -> items(listView) == 8);
		assertEquals(1, listView.getFooterViewsCount());
		// Clicking the footer as list position 8 must not start the detail screen.
		listView.performItemClick(activity.findViewById(R.id.more_items), 8, 0);
		assertNull("the footer row opens nothing", nextStarted(activity));
		click(activity, R.id.more_items);
		idleUntil("second page", () -> items(listView) == 10);
		// The second request brings only 2 items, fewer than 8, so the footer goes and paging
		// stops.
		assertEquals("a short page ends paging", 0, listView.getFooterViewsCount());
		assertEquals(1, server.calls("/ingredients/category/1/8/8").size());

		((ViewGroup) activity.findViewById(R.id.title_bar_right_container)).getChildAt(0).performClick();
		// Refresh reloads from the first page and puts the footer back, so More can fetch the last
		// items again.
		idleUntil("refreshed", () -> items(listView) == 8);
		assertEquals("刷新 brings 更多 back", 1, listView.getFooterViewsCount());
		click(activity, R.id.more_items);
		idleUntil("the last items again", () -> items(listView) == 10);
	}

	@Test
	public void listAnswersFromTheCacheUntilRefreshed() throws InterruptedException {
		IngredientListActivity first = start(IngredientListActivity.class, categoryIntent(1));
		idleUntil("list", () -> items(list(first, R.id.ingredient_listview)) == 3);
		IngredientListActivity second = start(IngredientListActivity.class, categoryIntent(1));
		ListView listView = list(second, R.id.ingredient_listview);
		idleUntil("list from the cache", () -> items(listView) == 3);
		// The second screen for the same category fills from the cache, so the server sees only
		// one request.
		assertEquals(1, server.calls("/ingredients/category/2/0/8").size());

		((ViewGroup) second.findViewById(R.id.title_bar_right_container)).getChildAt(0).performClick();
		// Thread.sleep leaves the main looper idle while the refresh request goes out, so after
		// 300 ms the adapter still shows 0 items; the page only lands once idleUntil lets the UI
		// thread run.
		while (server.calls("/ingredients/category/2/0/8").size() < 2) {
			Thread.sleep(20);
		}
		Thread.sleep(300);
		assertEquals("the page reaches the adapter on the UI thread only", 0, items(listView));
		idleUntil("refreshed", () -> server.calls("/ingredients/category/2/0/8").size() == 2 && items(listView) == 3);

		// With the server down, the list shows the no-results toast and no footer.
		server.stop();
		IngredientListActivity offline = start(IngredientListActivity.class, categoryIntent(2));
		idleUntil("failure toast", () -> "抱歉，没有你要的结果".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list(offline, R.id.ingredient_listview).getFooterViewsCount());
	}

	@Test
	public void searchShowsMatchesAndKeepsTheQuery() {
		IngredientListActivity activity = start(IngredientListActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "瓜"));
		ListView listView = list(activity, R.id.ingredient_listview);
		idleUntil("results", () -> items(listView) == 2 && listView.getFooterViewsCount() == 0);
		// The query is kept as a recent suggestion, read back through the provider; the cursor is
		// closed in finally even when the check fails.
		Uri recent = Uri.parse("content://" + SearchSuggestionSampleProvider.AUTHORITY + "/suggestions");
		idleUntil("recent query", () -> {
			Cursor cursor = activity.getContentResolver().query(recent, null, null, null, null);
			try {
				return cursor.moveToFirst() && "瓜".equals(cursor.getString(cursor.getColumnIndex("query")));
			} finally {
				cursor.close();
			}
		});

		IngredientListActivity none = start(IngredientListActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "火龙果"));
		ListView empty = list(none, R.id.ingredient_listview);
		// Counting two search requests, both searches, shows the second has been answered before
		// the empty list is checked.
		idleUntil("no result", () -> server.calls("/ingredients/search/").size() == 2 && empty.getFooterViewsCount() == 0);
		assertEquals(0, items(empty));
	}

	/** The detail screen the list opens for its first item. */
	private IngredientActivity openFirst(int category) {
		IngredientListActivity activity = start(IngredientListActivity.class, categoryIntent(category));
		ListView listView = list(activity, R.id.ingredient_listview);
		idleUntil("list", () -> items(listView) > 0);
		// The item click is made with no view, at position 0.
		listView.performItemClick(null, 0, 0);
		return start(IngredientActivity.class, nextStarted(activity));
	}

	@Test
	public void detailShowsSectionsThatFoldAndOffersTheRecipeApp() {
		// Index 4 opens a fish whose page has 7 sections; section 1, nutrition, has 3 rows, and
		// clicking its head hides and then shows its content.
		IngredientActivity detail = openFirst(4);
		assertEquals("鲫鱼", text(detail.getWindow().getDecorView(), R.id.ingredient_content_name));
		assertEquals("分类：水产", text(detail.getWindow().getDecorView(), R.id.ingredient_content_category));
		LinearLayout sections = detail.findViewById(R.id.ingredient_layout);
		assertEquals(7, sections.getChildCount());
		View nutrition = sections.getChildAt(1);
		assertEquals("营养信息", text(nutrition, R.id.ingredient_fold_name));
		assertEquals(3, ((ViewGroup) nutrition.findViewById(R.id.ingredient_fold_nutrition_layout)).getChildCount());
		View content = nutrition.findViewById(R.id.ingredient_fold_content_layout);
		nutrition.findViewById(R.id.ingredient_fold_head_layout).performClick();
		assertEquals(View.GONE, content.getVisibility());
		nutrition.findViewById(R.id.ingredient_fold_head_layout).performClick();
		assertEquals(View.VISIBLE, content.getVisibility());

		// Robolectric's checkActivities(true) makes starting an unresolvable activity throw; it is
		// on only for the title-button click, and the dialog that follows offers the recipe app's
		// APK.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		((ViewGroup) detail.findViewById(R.id.title_bar_right_container)).getChildAt(0).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent download = nextStarted(detail);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertTrue(download.getDataString().endsWith(".apk"));
	}

	/** The main screen with its favourites tab shown, as its bottom bar opens it. */
	private MainActivity favouritesTab() {
		// Clicking the bottom bar starts an intent, and newIntent hands it back to the same
		// activity so the favourites tab opens in place.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		click(controller.get(), R.id.bottom_favor_cointer);
		controller.newIntent(nextStarted(controller.get()));
		return controller.get();
	}

	@Test
	public void favouritesFromTheDetailScreenKeepTheOpenTabCurrent() {
		MainActivity main = favouritesTab();
		ListView favourites = list(main, R.id.favor_listview);
		assertEquals(0, items(favourites));
		IngredientActivity detail = openFirst(1);
		// Favouriting on the detail screen updates the already open favourites list at once.
		click(detail, R.id.ingredient_favor_img);
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, items(favourites));
		assertEquals("苹果", text(favourites.getAdapter().getView(0, null, favourites), R.id.ingredient_listitem_name));

		// Reopening shows the focused icon; clicking again removes the item and records it in the
		// deleted list that sync sends.
		IngredientActivity again = start(IngredientActivity.class, detail.getIntent());
		assertEquals(R.drawable.btn_ingre_favor_focus,
				shadowOf(((ImageView) again.findViewById(R.id.ingredient_favor_img)).getDrawable()).getCreatedFromResId());
		click(again, R.id.ingredient_favor_img);
		assertEquals(0, items(favourites));
		assertEquals(1, IngredientRespository.getDelFavorIngredients().size());
	}

	static IngredientList.Ingredient ingredient(int id, String title) {
		IngredientList.Ingredient ingredient = new IngredientList.Ingredient();
		ingredient.ingredient_id = id;
		ingredient.title = title;
		return ingredient;
	}

	@Test
	public void favouritesTabPagesEightNewestFirst() {
		// Ten favourites are saved with ids 101 to 110; the newest comes first, so row 0 is
		// "收藏10", eight show per page, and More adds the last two, ending with "收藏1".
		for (int i = 1; i <= 10; i++) {
			IngredientRespository.saveFavoriteIngredient(ingredient(100 + i, "收藏" + i));
		}
		MainActivity main = favouritesTab();
		ListView favourites = list(main, R.id.favor_listview);
		assertEquals(8, items(favourites));
		assertEquals("收藏10", text(favourites.getAdapter().getView(0, null, favourites), R.id.ingredient_listitem_name));
		click(main, R.id.more_items);
		assertEquals(10, items(favourites));
		assertEquals("收藏1", text(favourites.getAdapter().getView(9, null, favourites), R.id.ingredient_listitem_name));
		assertEquals(0, favourites.getFooterViewsCount());
	}

	/** Signs a new account up and in through the app's own calls. */
	static void loginAs(String email) {
		// Registers through WebAPI with gender 1 and empty extra fields, then logs in with
		// LoginModel from the result callback; a failure throws AssertionError from the callback.
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		WebAPI.getUserRegist(activity, email, "pw123456", "小厨", 1, "", "", "", "").startTrans(
				new Protocol.OnJsonProtocolResult(UserRegistBean.class) {
					@Override
					public void onResult(Bean bean) {
						new LoginModel(activity, email, "pw123456", null).login();
					}

					@Override
					public void onException(Exception e) {
						throw new AssertionError(e);
					}
				});
		// Waits until the UserInfo singleton reports a login.
		idleUntil("login", () -> UserInfo.getInstance(activity).hasLogin());
	}

	private void sync(MainActivity main) {
		// Records the call count first, so a later sync is recognised by a new request; it also
		// waits for the progress dialog to close.
		int before = server.calls("/user/syncfavos").size();
		((ViewGroup) main.findViewById(R.id.title_bar_right_container)).getChildAt(0).performClick();
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		idleUntil("synced", () -> server.calls("/user/syncfavos").size() > before && !progressShowing());
	}

	private static boolean progressShowing() {
		// No dialog may have been shown yet, so null counts as not showing.
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	@Test
	public void syncSendsLocalAndDeletedFavouritesAndTakesTheServersList() {
		// Pressing sync while logged out opens the login screen instead.
		MainActivity loggedOut = favouritesTab();
		((ViewGroup) loggedOut.findViewById(R.id.title_bar_right_container)).getChildAt(0).performClick();
		assertEquals("同步 while logged out asks to log in", LoginActivity.class.getName(),
				nextStarted(loggedOut).getComponent().getClassName());

		loginAs("sync@example.com");
		String userId = UserInfo.getInstance(RuntimeEnvironment.getApplication()).userid;
		IngredientRespository.saveFavoriteIngredient(ingredient(201, "苹果"));
		IngredientRespository.saveFavoriteIngredient(ingredient(202, "香蕉"));
		MainActivity main = favouritesTab();
		sync(main);
		// The server keeps favourite ids as strings.
		assertEquals(new HashSet<>(Arrays.asList("201", "202")), server.favourites(userId));

		// The removal and the new favourite are both sent: the server ends with 201 and 203, and
		// the local deleted list is emptied.
		IngredientRespository.removeFavorite(ingredient(202, "香蕉"));
		IngredientRespository.saveFavoriteIngredient(ingredient(203, "草莓"));
		sync(main);
		assertEquals(new HashSet<>(Arrays.asList("201", "203")), server.favourites(userId));
		assertTrue("deleted list cleared", IngredientRespository.getDelFavorIngredients().isEmpty());
		ListView favourites = list(main, R.id.favor_listview);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items(favourites); i++) {
			titles.add(text(favourites.getAdapter().getView(i, null, favourites), R.id.ingredient_listitem_name));
		}
		assertEquals(2, titles.size());
		// The local list is taken from the server's answer, in no guaranteed order, so only
		// membership is checked.
		assertTrue(titles.toString(), titles.containsAll(Arrays.asList("苹果", "草莓")));
		// The server returns full records, so 203 now has an introduction, and 202 is gone from
		// the local store.
		assertNotNull("full records from the server", IngredientRespository.getIngredient(203).introduction);
		assertFalse(progressShowing());
		assertNull(IngredientRespository.getIngredient(202));
	}
}
