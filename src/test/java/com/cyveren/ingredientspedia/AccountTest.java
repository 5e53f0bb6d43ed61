/*
 * Robolectric tests that drive the account screens through their views. They check both the toasts
 * those screens show and the requests the test server records, read back through
 * server.calls(path) as maps of request parameters. Server answers are awaited with idleUntil
 * before any assert, while checks that fail locally are asserted at once. User state is read
 * through the UserInfo singleton; clearing UserInfo.instance sends the next user() call back to
 * getInstance, which is how the tests check what outlives the in-memory object.
 */
package com.cyveren.ingredientspedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.cyveren.ingredientspedia.social.renren.RenrenOAuthObject;
import com.cyveren.ingredientspedia.user.UserInfo;
import com.cyveren.lib.util.SharePersistent;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Logging in (email, Weibo, QQ, Renren), registering, binding, settings, feedback and the
 * forgotten-password page.
 */
public class AccountTest extends JobTestBase {

	/**
	 * Called on each use rather than cached, so asserts see whatever getInstance returns after
	 * UserInfo.instance has been cleared.
	 */
	private static UserInfo user() {
		return UserInfo.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Toasts that follow a server answer appear only after it arrives, so this waits instead of
	 * reading the latest toast at once; the text must match exactly.
	 */
	private static void waitForToast(String text) {
		idleUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Fills the login form and submits it, returning the still-open screen so callers can type
	 * again or check isFinishing.
	 */
	private static LoginActivity login(String email, String password) {
		LoginActivity login = start(LoginActivity.class, new Intent());
		type(login, R.id.login_edittext_email, email);
		type(login, R.id.login_edittext_password, password);
		click(login, R.id.confirm);
		return login;
	}

	/**
	 * Fills the register form and submits it, returning the screen so callers can wait for it to
	 * finish or stay.
	 */
	private static RegistActivity register(String email, String password, String nick) {
		RegistActivity regist = start(RegistActivity.class, new Intent());
		type(regist, R.id.regist_edittext_email, email);
		type(regist, R.id.regist_edittext_password, password);
		type(regist, R.id.regist_edittext_nickname, nick);
		click(regist, R.id.confirm);
		return regist;
	}

	@Test
	public void emailLoginChecksFieldsThenLogsInAndRefreshesTheUser() {
		// With both fields empty the email prompt comes first; the password prompt only shows once
		// an email is typed on the same screen.
		LoginActivity empty = login("", "");
		assertEquals("请输入邮箱", ShadowToast.getTextOfLatestToast());
		type(empty, R.id.login_edittext_email, "cook@example.com");
		click(empty, R.id.confirm);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// Neither failed field check may reach the server.
		assertTrue(server.calls("/user/signin").isEmpty());

		// The account is made by registering, which also logs in; delete plus the cleared instance
		// log it out so the logins below start from nothing.
		RegistActivity regist = register("cook@example.com", "right-pw", "厨师");
		idleUntil("registered", regist::isFinishing);
		user().delete(regist);
		UserInfo.instance = null;

		// A wrong password gets the server's refusal toast and leaves the screen open and the user
		// logged out.
		LoginActivity wrong = login("cook@example.com", "wrong-pw");
		waitForToast("邮箱或密码错误");
		assertFalse(wrong.isFinishing());
		assertFalse(user().hasLogin());

		LoginActivity right = login("cook@example.com", "right-pw");
		idleUntil("logged in", right::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// Login finishing is followed by a user-info request, and the nickname asserted next comes
		// from that refresh.
		idleUntil("user info", () -> server.calls("/user/info/").size() == 1);
		assertTrue(user().hasLogin());
		assertEquals("厨师", user().nick);
		// The id is stored as the "user_id" preference; the password key reads "" because
		// getPerference turns a missing key into "".
		assertEquals(user().userid, SharePersistent.getInstance().getPerference(right, "user_id"));
		assertEquals("no stored password", "", SharePersistent.getInstance().getPerference(right, "user_password"));
		// Set as the number 5, the count reads back as "5" from a newly fetched instance, so it is
		// kept outside the object.
		user().setUserFavorRecipeCount(5);
		UserInfo.instance = null;
		assertEquals("the favourite count comes back", "5", user().getUserFavorRecipeCount());
	}

	@Test
	public void registerChecksFieldsRefusesATakenEmailAndLogsIn() {
		// An empty nickname is rejected before any signup request.
		RegistActivity noNick = register("new@example.com", "pw", "");
		assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
		assertTrue(server.calls("/user/signup").isEmpty());

		RegistActivity first = register("new@example.com", "pw", "新人");
		idleUntil("registered and logged in", first::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals("新人", user().nick);
		// The form only fills email, password and nickname, yet the signup request carries gender
		// "1".
		assertEquals("1", server.calls("/user/signup").get(0).get("gender"));

		// A second signup with the same email gets the server's already-registered toast and the
		// screen stays open.
		RegistActivity again = register("new@example.com", "pw", "又一个");
		waitForToast("该邮箱已被注册");
		assertFalse(again.isFinishing());

		// noNick was never finished; pressing back on it finishes it and opens the login screen.
		noNick.onBackPressed();
		assertTrue(noNick.isFinishing());
		assertEquals(LoginActivity.class.getName(), nextStarted(noNick).getComponent().getClassName());
	}

	/** Types an account id and a nickname into the sign-in stand-in's dialog and confirms. */
	private static void signIn(String id, String nick) {
		// The most recent dialog's view holds the id field as child 0 and the nickname field as
		// child 1; the positive button confirms.
		AlertDialog dialog = latestDialog();
		ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
		((EditText) form.getChildAt(0)).setText(id);
		((EditText) form.getChildAt(1)).setText(nick);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** The screen a third-party sign-in opens: the bind screen when the account is unbound. */
	private static Intent thirdPartyLogin(int row, String id) {
		// Clicks the given sign-in row, answers its dialog and returns what login started on
		// finishing, which is null when no screen opens.
		LoginActivity login = start(LoginActivity.class, new Intent());
		click(login, row);
		signIn(id, "微友");
		idleUntil("login ends", login::isFinishing);
		return nextStarted(login);
	}

	/**
	 * The bind screen carries the third-party account id and channel as extras.
	 */
	private static void assertBindScreen(Intent bind, String auid, String channel) {
		assertEquals(BindCyverenEmailActivity.class.getName(), bind.getComponent().getClassName());
		assertEquals(auid, bind.getStringExtra("login_auid"));
		assertEquals(channel, bind.getStringExtra("login_channel"));
	}

	/**
	 * Fills the new-account tab of the bind screen and waits both for it to finish and for the
	 * user's photo to point at an uploaded path, since the avatar upload comes after binding.
	 */
	private BindCyverenEmailActivity bindNew(Intent bind, String email) {
		BindCyverenEmailActivity activity = start(BindCyverenEmailActivity.class, bind);
		type(activity, R.id.bind_new_email, email);
		type(activity, R.id.bind_new_password, "pw");
		type(activity, R.id.bind_new_nick, "绑定者");
		click(activity, R.id.bind_new_email_btn);
		idleUntil("bound", activity::isFinishing);
		// userPhoto is tested for null first so contains can't throw before the photo is set.
		idleUntil("avatar uploaded", () -> user().userPhoto != null && user().userPhoto.contains("/photos/"));
		return activity;
	}

	@Test
	public void weiboLoginOfAnUnboundAccountBindsThenLogsInDirectly() {
		Intent bind = thirdPartyLogin(R.id.login_layout_sina, "wb-1001");
		assertBindScreen(bind, "wb-1001", LoginActivity.CHANNEL_SINA);

		bindNew(bind, "weibo@example.com");
		assertTrue(user().hasLogin());
		// Logging out locally leaves the binding on the server, so the same Weibo id now logs in
		// without opening any screen.
		user().delete(RuntimeEnvironment.getApplication());

		assertNull("a bound account logs in", thirdPartyLogin(R.id.login_layout_sina, "wb-1001"));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals("weibo@example.com", user().email);
	}

	@Test
	public void qqLoginOfAnUnboundAccountOpensTheBindScreen() {
		// Before showing the bind screen the app asks /user/checkauid, sending the QQ channel as
		// "2".
		assertBindScreen(thirdPartyLogin(R.id.login_layout_qq, "qq-77"), "qq-77", LoginActivity.CHANNEL_QZONE);
		Map<String, String> check = server.calls("/user/checkauid").get(0);
		assertEquals("qq-77", check.get("auid"));
		assertEquals("2", check.get("channel"));
	}

	@Test
	public void bindingANewAccountUploadsTheAvatarAndTheOldTabChecksThePassword() {
		Intent bind = thirdPartyLogin(R.id.login_layout_sina, "wb-2002");
		bindNew(bind, "avatar@example.com");
		// The avatar upload names the newly bound user's id.
		Map<String, String> upload = server.calls("/user/uploadUserPhoto").get(0);
		assertEquals(user().userid, upload.get("userid"));

		// Reopens the bind screen from the same intent; the old-account form stays hidden until
		// its tab is clicked, which in turn hides the new-account form.
		BindCyverenEmailActivity old = start(BindCyverenEmailActivity.class, bind);
		assertEquals(View.GONE, old.findViewById(R.id.bind_old_layout).getVisibility());
		click(old, R.id.old_layout);
		assertEquals(View.VISIBLE, old.findViewById(R.id.bind_old_layout).getVisibility());
		assertEquals(View.GONE, old.findViewById(R.id.bind_new_layout).getVisibility());
		// An empty email on the old-account tab is rejected locally; a wrong password for an
		// existing email is refused by the server and keeps the screen open.
		click(old, R.id.bind_old_email_btn);
		assertEquals("请输入邮箱", ShadowToast.getTextOfLatestToast());
		type(old, R.id.bind_old_email, "avatar@example.com");
		type(old, R.id.bind_old_password, "not-it");
		click(old, R.id.bind_old_email_btn);
		waitForToast("邮箱或密码错误");
		assertFalse(old.isFinishing());
	}

	@Test
	public void renrenLoginGoesThroughTheWebScreenUpToTheSessionKey() {
		LoginActivity login = start(LoginActivity.class, new Intent());
		click(login, R.id.login_layout_renren);
		// Renren sign-in opens the web screen for a result rather than the dialog the other
		// channels use.
		ShadowActivity.IntentForResult auth = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(WebActivity.class.getName(), auth.intent.getComponent().getClassName());
		assertEquals(18273, auth.requestCode);

		WebActivity web = start(WebActivity.class, auth.intent);
		WebView webView = web.findViewById(R.id.web_view);
		// The authorize URL carries the client id and a URL-encoded redirect URI.
		String page = shadowOf(webView).getLastLoadedUrl();
		assertTrue(page, page.startsWith(RenrenOAuthObject.AUTHORIZE_URL + "?client_id=YOUR_RENREN_KEY"));
		assertTrue(page, page.contains("redirect_uri=http%3A%2F%2Fwww.app.example"));
		// The web view client claims a redirect with a token fragment: it returns true, finishes
		// with RESULT_OK and hands back the whole URL as "access_token_url".
		String redirect = "http://www.app.example#access_token=renren-token&expires_in=3600";
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		assertEquals(redirect, shadowOf(web).getResultIntent().getStringExtra("access_token_url"));

		// Delivering that result to the login screen starts the session-key exchange behind a
		// progress dialog.
		shadowOf(login).receiveResult(auth.intent, Activity.RESULT_OK, shadowOf(web).getResultIntent());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idleUntil("session-key step ends", () -> !ShadowDialog.getLatestDialog().isShowing());
		// That exchange needs Renren's hosts and fails here, so no one logs in and checkauid is
		// never called.
		assertFalse("Renren's own hosts can't be reached here", user().hasLogin());
		assertTrue(server.calls("/user/checkauid").isEmpty());

		// Storing a token that expires 3600000 ms (one hour) from now, with the uid and session
		// keys, lets a new Renren click go straight to checkauid using the stored uid.
		SharePersistent prefs = SharePersistent.getInstance();
		prefs.savePerference(login, "renren_access_token", "renren-token");
		prefs.savePerference(login, "renren_access_token_expires", String.valueOf(System.currentTimeMillis() + 3600000));
		prefs.savePerference(login, "renren_uid", "3000000000");
		prefs.savePerference(login, "renren_access_session_token", "key");
		prefs.savePerference(login, "renren_access_session_token_secret", "secret");
		click(start(LoginActivity.class, new Intent()), R.id.login_layout_renren);
		idleUntil("stored session checked", () -> !server.calls("/user/checkauid").isEmpty());
		assertEquals("3000000000", server.calls("/user/checkauid").get(0).get("auid"));
	}

	@Test
	public void settingsLogInAndOutAndHideRowsByChannel() {
		SettingActivity settings = start(SettingActivity.class, new Intent());
		// Logged out, the user row reads "登录", the exit text is hidden, and the version line joins
		// the app name and version.
		assertEquals("登录", text(settings.getWindow().getDecorView(), R.id.setting_username));
		assertEquals(View.GONE, settings.findViewById(R.id.exit_text).getVisibility());
		assertEquals("食材百科V2.1.0", text(settings.getWindow().getDecorView(), R.id.versionName));
		click(settings, R.id.setting_user_info_layout);
		assertEquals(LoginActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
		click(settings, R.id.feedback);
		assertEquals(FeedbackActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
		click(settings, R.id.additional_app);
		assertEquals(RecommendAppsActivity.class.getName(), nextStarted(settings).getComponent().getClassName());

		// Registers and logs in with the nickname "小厨", which the row then shows.
		IngredientsTest.loginAs("settings@example.com");
		SettingActivity loggedIn = start(SettingActivity.class, new Intent());
		assertEquals("小厨", text(loggedIn.getWindow().getDecorView(), R.id.setting_username));
		assertEquals(View.VISIBLE, loggedIn.findViewById(R.id.exit_text).getVisibility());
		click(loggedIn, R.id.setting_user_info_layout);
		// While logged in, clicking the user row asks for confirmation; confirming logs out and
		// refreshes the same screen.
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(user().hasLogin());
		assertEquals("登录", text(loggedIn.getWindow().getDecorView(), R.id.setting_username));

		// The static flag hides the recommended-apps row and its divider; finally restores it so
		// later tests see the default.
		App.hideOtherExchanges = true;
		try {
			SettingActivity hidden = start(SettingActivity.class, new Intent());
			assertEquals(View.GONE, hidden.findViewById(R.id.additional_app).getVisibility());
			assertEquals(View.GONE, hidden.findViewById(R.id.line).getVisibility());
		} finally {
			App.hideOtherExchanges = false;
		}
	}

	@Test
	public void feedbackChecksSendsAndKeepsTheDraftOnFailure() {
		IngredientsTest.loginAs("fb@example.com");
		FeedbackActivity feedback = start(FeedbackActivity.class, new Intent());
		// The contact field is filled in advance with the logged-in user's email.
		assertEquals("fb@example.com", ((EditText) feedback.findViewById(R.id.feedback_email_text)).getText().toString());
		// The content is checked before the contact field, so clearing the email only matters once
		// content is typed.
		click(feedback, R.id.submit);
		assertEquals("请填写意见", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.feedback_content_text, "希望多些食材");
		type(feedback, R.id.feedback_email_text, "");
		click(feedback, R.id.submit);
		assertEquals("请填写联系方式", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.feedback_email_text, "fb@example.com");
		click(feedback, R.id.submit);
		idleUntil("sent", feedback::isFinishing);
		assertEquals("希望多些食材", server.calls("/user/addFeedback").get(0).get("comment"));

		// With the server down the send fails with the IO toast and the screen stays; the draft is
		// saved as "feedback_content" and filled back into a new feedback screen.
		server.stop();
		FeedbackActivity offline = start(FeedbackActivity.class, new Intent());
		type(offline, R.id.feedback_content_text, "草稿");
		click(offline, R.id.submit);
		waitForToast(offline.getString(R.string.IOExceptionPoint));
		assertFalse(offline.isFinishing());
		assertEquals("草稿", SharePersistent.getInstance().getPerference(offline, "feedback_content"));
		assertEquals("草稿", ((EditText) start(FeedbackActivity.class, new Intent())
				.findViewById(R.id.feedback_content_text)).getText().toString());
	}

	@Test
	public void forgottenPasswordOpensTheWebScreen() {
		LoginActivity login = start(LoginActivity.class, new Intent());
		// The view id is spelled as in the layout.
		click(login, R.id.forgetPassowrd);
		Intent page = nextStarted(login);
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		WebActivity web = start(WebActivity.class, page);
		// The web screen loads exactly the URL passed in the "web_view_url" extra and stays open.
		assertEquals(page.getStringExtra("web_view_url"),
				shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
		assertFalse(web.isFinishing());
	}
}
