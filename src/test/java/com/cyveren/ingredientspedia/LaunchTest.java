/*
 * Checks the app's start-up paths against AppServer. These are activation on the splash, tab
 * switching and the exit prompt that clears old cached pictures, the notice dialog's confirm,
 * cancel and obliged rules, error reports, and list pictures with their cache. Server effects are
 * measured with server.calls(path), which counts requests by path prefix. Dialogs are detected by
 * comparing ShadowDialog's count of shown dialogs before and after.
 */
package com.cyveren.ingredientspedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.ingredientspedia.respository.AppBroadcastRespository;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.SharePersistent;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start and what happens on the way in: activation, the main screen, the server's notice,
 * error reports and pictures.
 */
public class LaunchTest extends JobTestBase {

	@Test
	public void splashActivatesOnceThenOpensMain() {
		// Nothing in this test has started an activity yet, so this folder must have been made
		// during application start-up.
		assertTrue("storage folder", new File(Environment.getExternalStorageDirectory(),
				"cyveren/" + RuntimeEnvironment.getApplication().getPackageName() + "/.nomedia").exists());
		assertFalse("channel not in the hide lists", App.hideOtherExchanges || App.hideUpdateNotice);
		StartActivity splash = start(StartActivity.class, new Intent());
		// Activation counts as done once the active_sn preference is no longer empty. idleUntil
		// only drains the looper and does not move the clock.
		idleUntil("activation", () -> !SharePersistent.getInstance().getPerference(splash, "active_sn").isEmpty());
		// The clock is split as 1.9 s and then 0.1 s to bracket the splash delay: nothing is
		// started at 1900 ms, and MainActivity is started at exactly 2000 ms.
		idleFor(1900);
		assertNull("main opens after 2 s", nextStarted(splash));
		idleFor(100);
		assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());

		StartActivity again = start(StartActivity.class, new Intent());
		idleFor(2000);
		assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
		// Only one /pad/active/ request is counted after two launches, so the second splash reused
		// the stored serial instead of activating again.
		assertEquals("activated once", 1, server.calls("/pad/active/").size());
	}

	@Test
	public void tabsSwitchAndBackAsksThenClearsExpiredPictures() throws Exception {
		// One file is 8 days old and one is 1 day old. The test expects only the older one to be
		// removed at exit.
		File old = cachedPicture("http://old.example/a.png", 8);
		File recent = cachedPicture("http://old.example/b.png", 1);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		assertNotNull(main.findViewById(R.id.home_listview));

		click(main, R.id.bottom_favor_cointer);
		// The tab button starts an intent, and the controller hands that intent back to this same
		// MainActivity so it switches tabs in place.
		controller.newIntent(nextStarted(main));
		assertNotNull("favourites tab shown", main.findViewById(R.id.favor_listview));
		assertNull(main.findViewById(R.id.home_listview));
		TextView favorText = main.findViewById(R.id.bottom_favor_text);
		TextView homeText = main.findViewById(R.id.bottom_home_text);
		assertEquals(main.getResources().getColor(R.color.text_blue), favorText.getCurrentTextColor());
		assertEquals(main.getResources().getColor(R.color.text_gray), homeText.getCurrentTextColor());
		// getCreatedFromResId shows which resource the icon came from, which proves the focused
		// favourites icon is in use.
		assertEquals(R.drawable.btn_favor_focus, shadowOf(((ImageView) main.findViewById(R.id.bottom_favor_image)).getDrawable()).getCreatedFromResId());

		click(main, R.id.bottom_home_cointer);
		controller.newIntent(nextStarted(main));
		assertNotNull(main.findViewById(R.id.home_listview));
		assertEquals(main.getResources().getColor(R.color.text_blue), homeText.getCurrentTextColor());

		// Back is consumed and only opens a dialog; the activity finishes only after the positive
		// button is pressed.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse("Back only asks", main.isFinishing());
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		// The old picture disappears after the activity has already finished, so the deletion
		// finishes off the UI thread and has to be polled.
		idleUntil("expired picture removed", () -> !old.exists());
		assertTrue(recent.exists());
	}

	private File cachedPicture(String url, int daysOld) throws Exception {
		File file = new File(ImageCacheProtocol.getCachePath(RuntimeEnvironment.getApplication(), url));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		// 24L forces long arithmetic. With int arithmetic, 25 days (2,160,000,000 ms) would
		// overflow; 8 days is 691,200,000 ms.
		file.setLastModified(System.currentTimeMillis() - daysOld * 24L * 3600 * 1000);
		return file;
	}

	@Test
	public void confirmedNoticeDownloadsAndAsksToInstallOnce() {
		// Files are sent in chunks without a length, so the download must work when the size is
		// unknown.
		server.streamFiles = true;
		MainActivity main = start(MainActivity.class, new Intent());
		AlertDialog notice = waitForNotice();
		assertEquals(server.notice.optString("text"), shadowOf(notice).getMessage().toString());
		press(notice, DialogInterface.BUTTON_POSITIVE);

		AlertDialog choice = latestDialog();
		// The chosen dialog has exactly two rows. The test picks row 1 and expects it to lead to a
		// download and an install request.
		assertEquals(2, choice.getListView().getCount());
		shadowOf(choice).clickOnItem(1);
		// This peeks instead of taking the intent, so it is still queued for nextStarted.
		idleUntil("install asked", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = nextStarted(main);
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The saved file has the same length as the served APK, which shows the whole chunked body
		// was written.
		assertEquals(new File("stubs/data/files/update.apk").length(), apk.length());

		assertTrue(AppBroadcastRespository.getInstance(main).get("1").isConfirmed);
		int dialogs = ShadowDialog.getShownDialogs().size();
		start(MainActivity.class, new Intent());
		// The test waits for the second launch's broadcast request and then 1.5 s more. That gives
		// a notice time to appear before the shown-dialog count is compared.
		idleUntil("second notice request", () -> server.calls("/app/broadcast/").size() == 2);
		idleFor(1500);
		assertEquals("a confirmed obliged notice shows no more", dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void cancelledNoticeComesBackOnlyWhenObligedAndType1OpensItsUrl() throws Exception {
		// This notice has id 7, type 1 and obliged 1. The content holds the URL that type 1 is
		// expected to open.
		server.notice = new JSONObject().put("id", "7").put("type", 1).put("content", "http://news.example/n/7")
				.put("remark", "").put("obliged", 1).put("confirm", "看看").put("cancel", "算了").put("text", "新消息");
		start(MainActivity.class, new Intent());
		press(waitForNotice(), DialogInterface.BUTTON_NEGATIVE);
		// After a cancel, a second MainActivity shows the same obliged notice again.
		MainActivity second = start(MainActivity.class, new Intent());
		AlertDialog again = waitForNotice();
		assertEquals("新消息", shadowOf(again).getMessage().toString());
		press(again, DialogInterface.BUTTON_POSITIVE);
		Intent opened = nextStarted(second);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://news.example/n/7", opened.getDataString());

		// A copy with a new id, 8, and obliged 0, so the state stored for notice 7 does not apply
		// to it.
		server.notice = new JSONObject(server.notice.toString()).put("id", "8").put("obliged", 0);
		start(MainActivity.class, new Intent());
		press(waitForNotice(), DialogInterface.BUTTON_NEGATIVE);
		int dialogs = ShadowDialog.getShownDialogs().size();
		start(MainActivity.class, new Intent());
		// Four MainActivity starts so far in this test, so four broadcast requests are expected.
		idleUntil("notice asked", () -> server.calls("/app/broadcast/").size() == 4);
		idleFor(1500);
		assertEquals("a notice with obliged 0 shows once", dialogs, ShadowDialog.getShownDialogs().size());
	}

	private AlertDialog waitForNotice() {
		// The count is taken first, so a dialog shown before the call cannot satisfy the wait.
		// Each poll moves the clock 1 s.
		int before = ShadowDialog.getShownDialogs().size();
		idleUntil("notice", () -> {
			idleFor(1000);
			return ShadowDialog.getShownDialogs().size() > before;
		});
		return latestDialog();
	}

	@Test
	public void failedRequestsAreReportedWithoutPasswordButNotPolling() {
		// JSONObject.put with a null value removes the key, so the broadcast answer carries no
		// notice and no dialog gets in the way.
		server.notice = null;
		start(MainActivity.class, new Intent());
		// The broadcast request has been answered and may be repeated. The single /app/log entry
		// checked below shows that only the failed sign-in was reported.
		idleUntil("notice asked", () -> server.calls("/app/broadcast/").size() == 1);

		LoginActivity login = start(LoginActivity.class, new Intent());
		type(login, R.id.login_edittext_email, "nobody@example.com");
		type(login, R.id.login_edittext_password, "secret-word");
		click(login, R.id.confirm);
		idleUntil("report", () -> server.calls("/app/log").size() > 0);
		// An extra 500 ms lets a second report arrive, if there is one, before the count is
		// checked.
		idleFor(500);
		assertEquals(1, server.calls("/app/log").size());
		String info = server.calls("/app/log").get(0).get("info");
		// The report holds the sign-in request with its query and the email, but not the password.
		assertTrue(info, info.contains("signin?"));
		assertTrue(info, info.contains("nobody@example.com"));
		assertFalse(info, info.contains("secret-word"));
		assertTrue("with the stack trace", info.contains("Protocol.parse"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void listPicturesComeFromTheServerAndAreCached() {
		IngredientListActivity list = start(IngredientListActivity.class, IngredientsTest.categoryIntent(0));
		ListView listView = list.findViewById(R.id.ingredient_listview);
		// The test waits for more than one row before it takes row 0.
		idleUntil("first page", () -> listView.getAdapter().getCount() > 1);
		View row = listView.getAdapter().getView(0, null, listView);
		ImageView picture = row.findViewById(R.id.ingredient_listitem_img);
		Drawable placeholder = picture.getDrawable();
		// A new row shows the default image first; the server's picture replaces it later.
		assertEquals(R.drawable.ingredient_default_image, shadowOf(placeholder).getCreatedFromResId());
		idleUntil("picture", () -> picture.getDrawable() != placeholder);

		// With the server stopped, the second row can only get its picture from the cache.
		server.stop();
		View again = listView.getAdapter().getView(0, null, listView);
		ImageView cached = again.findViewById(R.id.ingredient_listitem_img);
		Drawable placeholderAgain = cached.getDrawable();
		idleUntil("picture from the cache", () -> cached.getDrawable() != placeholderAgain);
	}
}
