/*
 * Tests of the recommended-apps screen and of the ad analytics queue. For the apps screen they
 * cover list paging, the promo pager with its dot row, and the download click, which asks for
 * confirmation unless the active network is Wi-Fi. For analytics, ad events are stored as files
 * under external storage and sent to /app/statistics/ on onResume only once 30 s have passed since
 * the stored send time stamp, after which the files are deleted.
 */
package com.cyveren.ingredientspedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.view.ViewPager;

import java.io.File;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Recommended apps and the ad statistics.
 */
public class AppsAndAnalyticsTest extends JobTestBase {

	/**
	 * Index of the dot whose image was created from the focused drawable, or -1 when no dot has
	 * it.
	 */
	private static int focusedDot(LinearLayout dots) {
		for (int i = 0; i < dots.getChildCount(); i++) {
			ImageView dot = dots.getChildAt(i).findViewById(R.id.home_navigation_item_image);
			if (shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.recommend_app_point_focus) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void recommendedAppsPageAndDownloadAskingOffWifi() throws Exception {
		RecommendAppsActivity apps = start(RecommendAppsActivity.class, new Intent());
		ListView list = apps.findViewById(R.id.app_list);
		idleUntil("first page", () -> list.getAdapter().getCount() == 16);
		ViewPager pager = apps.findViewById(R.id.app_view_pager);
		assertEquals("two promo pictures a page", 2, pager.getAdapter().getCount());
		LinearLayout dots = apps.findViewById(R.id.app_navigation_container);
		assertEquals(2, dots.getChildCount());
		assertEquals(0, focusedDot(dots));
		// Turning the pager page moves the focused dot to match.
		pager.setCurrentItem(1);
		assertEquals(1, focusedDot(dots));

		// With the server down, a More click fails with the IO toast but keeps the 16 loaded rows;
		// restarting on WebAPI.HOST's port lets the retry load the last page.
		server.stop();
		click(apps, R.id.more_items);
		idleUntil("failed page", () -> apps.getString(R.string.IOExceptionPoint).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("loaded apps stay", View.VISIBLE, list.getVisibility());
		assertEquals(16, list.getAdapter().getCount());
		server.start(URI.create(WebAPI.HOST).getPort());
		click(apps, R.id.more_items);
		// The footer is removed once the last page arrives, bringing the count to 18.
		idleUntil("last page", () -> list.getFooterViewsCount() == 0);
		assertEquals(18, list.getAdapter().getCount());

		// With no Wi-Fi network set, the download button first shows a dialog; its positive button
		// opens the APK URL with ACTION_VIEW.
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.app_btndownload).performClick();
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent download = nextStarted(apps);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertTrue(download.getDataString().endsWith("/files/update.apk"));

		// Making the active network a connected Wi-Fi one lets the same click skip the dialog.
		ConnectivityManager connectivity = (ConnectivityManager) apps.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		row.findViewById(R.id.app_btndownload).performClick();
		assertEquals("on Wi-Fi it goes straight to the download", Intent.ACTION_VIEW, nextStarted(apps).getAction());
	}

	@Test
	public void adEventsAreSentAtMostEvery30SecondsAndThenDeleted() throws Exception {
		setStatic(Analytics.class, "ANALYTICS_PATH", null);
		MainActivity activity = start(MainActivity.class, new Intent());
		// A stamp of now keeps the next onResume calls from sending, because fewer than 30 s have
		// passed.
		SharePersistent.getInstance().savePerference(activity, "analytics_send_time_stamp",
				String.valueOf(System.currentTimeMillis()));
		Analytics.onResume(activity);
		Analytics.onEvent(activity, Analytics.TYPE_YD_AD, 12, 1, 2, 3, "banner");
		Analytics.onEvent(activity, Analytics.TYPE_YD_AD, 13, 4, 5, 6, "banner");
		Analytics.onEvent(activity, 1, 14, 0, 0, 0, "not an ad");
		// The folder ending in "2" holds only the two ad events; the type-1 event is not among its
		// files.
		File stored = new File(Environment.getExternalStorageDirectory(), "cyveren/" + activity.getPackageName() + "/ANALYTICS/2");
		assertEquals(2, stored.list().length);

		Analytics.onResume(activity);
		idleFor(100);
		assertTrue("within 30 s nothing is sent", server.calls("/app/statistics/").isEmpty());

		// Back-dating the stamp by 30000 ms, exactly 30 s, is already enough for onResume to send,
		// and the stored files are deleted afterwards.
		SharePersistent.getInstance().savePerference(activity, "analytics_send_time_stamp",
				String.valueOf(System.currentTimeMillis() - 30000));
		Analytics.onResume(activity);
		idleUntil("sent and deleted", () -> server.calls("/app/statistics/").size() == 1 && stored.list().length == 0);
		// The "log" parameter is a JSON object whose "log" array holds one entry per event, with
		// the final onEvent string as data4.
		JSONArray events = new JSONObject(server.calls("/app/statistics/").get(0).get("log")).getJSONArray("log");
		assertEquals(2, events.length());
		assertEquals("banner", events.getJSONObject(0).getString("data4"));
	}
}
