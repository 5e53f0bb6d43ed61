/*
 * Base for the app's Robolectric tests. Before each test it clears the static state that would
 * otherwise carry over from the previous test and empties both ingredient repositories. It then
 * starts an AppServer that reads stubs/data. After each test it waits for the app's request
 * threads to end and then stops the server. The helpers drive the paused main looper: click and
 * press run the click and then drain queued messages, idleFor moves the clock forward, and
 * idleUntil keeps idling until a condition becomes true.
 */
package com.cyveren.ingredientspedia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyveren.ingredientspedia.common.Common;
import com.cyveren.ingredientspedia.common.DownloadPackage;
import com.cyveren.ingredientspedia.common.FavoriteIngredientsManager;
import com.cyveren.ingredientspedia.respository.AppBroadcastRespository;
import com.cyveren.ingredientspedia.respository.IngredientRespository;
import com.cyveren.ingredientspedia.user.UserInfo;
import com.cyveren.lib.repository.Repository;
import com.cyveren.standin.AppServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app under Robolectric against the server stand-in, started on the port the manifest's
 * HOST names, fresh for each test. The app's process-wide singletons are reset between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

	/**
	 * A new server is made in every startServer, so a subclass can use it to count calls and to
	 * change its answers for one test only.
	 */
	protected AppServer server;

	@Before
	public void startServer() throws Exception {
		UserInfo.instance = null;
		// Goes through setStatic (reflection) instead of a plain assignment, unlike
		// UserInfo.instance above.
		setStatic(AppBroadcastRespository.class, "instance", null);
		setStatic(FavoriteIngredientsManager.class, "observers", new ArrayList<Object>());
		DownloadPackage.isDownloading = false;
		Common.dismissProgress();
		// Empties the stored ingredient entries on disk, so lists written in one test cannot show
		// up in the next.
		new Repository(IngredientRespository.INGREDIENT_PATH).removeAll();
		new Repository(IngredientRespository.DELETE_INGREDIENT_PATH).removeAll();
		server = new AppServer(new File("stubs/data"));
		// The port comes from WebAPI.HOST, so HOST must name an explicit port. For a URI without
		// one, getPort gives -1, and binding to -1 throws.
		server.start(URI.create(WebAPI.HOST).getPort());
	}

	@After
	public void stopServer() throws InterruptedException {
		// The app's requests run on plain worker threads; one still answering would write into the
		// next test's user and preferences.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Unnamed threads get the default name "Thread-N", so this matches them. Each join
			// waits at most 5 s, so a hung thread slows teardown but does not fail it.
			if (thread.getName().startsWith("Thread-")) {
				thread.join(5000);
			}
		}
		server.stop();
	}

	/**
	 * getDeclaredField only finds a field declared on clazz itself, not an inherited one, and
	 * throws NoSuchFieldException for an unknown name. Passing null as the target works only for a
	 * static field.
	 */
	static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the UI thread until the condition holds; the app's requests answer on worker threads. */
	protected static void idleUntil(String what, BooleanSupplier condition) {
		// The deadline is 10 s. Each pass first drains the main looper, so callbacks that worker
		// threads posted run before the condition is checked. It then asserts the deadline and
		// sleeps 20 ms. A condition that turns true on the third pass returns after about 40 ms of
		// sleep.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Moves the paused looper's clock forward by millis and runs every message that falls due in
	 * that span. This is how delayed posts, such as the splash's 2 s wait, are reached.
	 */
	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static <T extends Activity> T start(Class<T> clazz, Intent intent) {
		// setup() takes the activity through create, start, resume and making it visible before it
		// is returned.
		return Robolectric.buildActivity(clazz, intent).setup().get();
	}

	protected static Intent nextStarted(Activity activity) {
		// Removes the intent from the shadow's queue and gives null when nothing was started, so a
		// second call returns the next intent.
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// performClick returns false when the view has no click listener, so this assertion also
		// checks that one is set.
		assertTrue(view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a dialog button; its listener runs on the UI thread. */
	protected static void press(AlertDialog dialog, int which) {
		// getButton gives null for a button the dialog does not have, which ends in a
		// NullPointerException here.
		assertTrue(dialog.getButton(which).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static AlertDialog latestDialog() {
		// This is the last alert dialog shown anywhere in the test, or null if none was shown. It
		// may be one that is already dismissed.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
