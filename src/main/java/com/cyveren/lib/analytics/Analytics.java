/*
 * Records ad events as AnalyticsBean records in an external-storage directory and triggers their
 * upload. onEvent builds a bean with the current time and app version, and save keeps it only when
 * its type is TYPE_YD_AD, through an AdAnalyticsRepository rooted at ANALYTICS_PATH plus "/2/".
 * onResume starts an upload through SendLogData when at least 30 seconds have passed since the
 * last one. SendLogData then calls onUpload to collect the stored beans as JSON, and calls
 * onDelete after the server accepts them. ANALYTICS_PATH is assigned only in onResume, so the
 * other methods that build paths rely on it having run first.
 */
package com.cyveren.lib.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.cyveren.ingredientspedia.WebAPI;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 简易统计：广告统计保存在外部存储中，等待上传
 */
public class Analytics {

	/**
	 * Root directory for stored records, set once from the external storage directory and the
	 * package name. Ad records live in its "2" subdirectory.
	 */
	private static String ANALYTICS_PATH;

	/**
	 * Minimum gap in milliseconds, 30 seconds, between two upload triggers.
	 */
	private static final int PAST_TIME = 30000;

	/**
	 * Preference key that stores the last trigger time as a decimal string of epoch milliseconds.
	 */
	private static final String TIME_STAMP_KEY = "analytics_send_time_stamp";

	public static final int TYPE_YD_AD = 2;

	private static String ver = "";

	/**
	 * 在resume中调用，当超出30秒用户再次进入时，发送log
	 * @param activity
	 */
	public static void onResume(Activity activity) {

		if (Tools.isEmptyString(ANALYTICS_PATH)) {
			// Built only on the first resume, for example
			// "<external>/cyveren/<package>/ANALYTICS/".
			ANALYTICS_PATH = Environment.getExternalStorageDirectory() + "/cyveren/" + activity.getPackageName() + "/ANALYTICS/";
		}

		String lastSendTime = SharePersistent.getInstance().getPerference(activity, TIME_STAMP_KEY);
		long lastTime = 0;
		long now = System.currentTimeMillis();

		// A missing or unparsable stamp leaves lastTime at 0, which counts as never sent.
		try {
			if (!Tools.isEmptyString(lastSendTime)) {
				lastTime = Long.parseLong(lastSendTime);
			}
		} catch (Exception e) {

		}
		Logger.e("now - lastTime : " + (now - lastTime));
		// Example: with a stamp of 100000, a resume at 125000 gives 25000 and no send, while one
		// at 130000 sends. The stamp is saved before sending, so a quick second resume is
		// suppressed even if that upload later fails.
		if ((lastTime == 0) || now - lastTime >= PAST_TIME) {
			SharePersistent.getInstance().savePerference(activity, TIME_STAMP_KEY, String.valueOf(now));
			sendLog(activity.getApplicationContext());
		}
	}

	@SuppressWarnings({ "unused", "static-access" })
	private static void sendLog(Context context) {
		// While an earlier upload is still running, SendLogData ignores this call.
		SendLogData.getInstance().start(context);
	}

	/**
	 * 在 pause中调用
	 * @param activity
	 */
	@SuppressWarnings("unused")
	public static void onPause(Activity activity) {
	}

	private static String getTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return sdf.format(new Date());
	}

	/**
	 * Any exception while building or saving the bean is logged and swallowed, so recording an
	 * event never throws to the caller.
	 */
	public static void onEvent(Context context, int type, int itemId, int data1, int data2, int data3, String data4) {
		try {
			AnalyticsBean bean = new AnalyticsBean();
			bean.type = type;
			bean.item_id = itemId;
			bean.time = getTime();
			bean.data1 = data1;
			bean.data2 = data2;
			bean.data3 = data3;
			bean.data4 = data4;
			bean.ver = WebAPI.versionName;
			save(context, bean);
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	/**
	 * Returns an empty array when nothing is stored. Beans whose toJSON gives null are skipped.
	 */
	public static JSONArray onUpload(Context context) {
		ArrayList<AnalyticsBean> beans = new ArrayList<AnalyticsBean>();
		beans.addAll(getAdStat(context));
		JSONArray array = new JSONArray();
		for (AnalyticsBean b : beans) {
			JSONObject jsonObject = b.toJSON();
			if (jsonObject != null)
				array.put(jsonObject);
		}
		return array;
	}

	/**
	 * Clears every stored ad record. SendLogData calls this only after a successful upload.
	 */
	public static void onDelete(Context context) {
		String AD_ANALYTICS_PATH = ANALYTICS_PATH + "/" + TYPE_YD_AD + "/";
		AdAnalyticsRepository repository = new AdAnalyticsRepository(context, AD_ANALYTICS_PATH);
		repository.removeAll();
	}

	/**
	 * 保存一个 AnalyticsBean，仅处理广告类型
	 * @param bean
	 */
	private static void save(Context context, AnalyticsBean bean) {
		// Beans of any other type are dropped without notice.
		if (bean.type == TYPE_YD_AD) {
			saveAdStat(context, bean);
		}
	}

	/**
	 * 保存广告
	 * @param context
	 * @param bean
	 */
	private static void saveAdStat(Context context, AnalyticsBean bean) {
		String AD_ANALYTICS_PATH = ANALYTICS_PATH + "/" + TYPE_YD_AD + "/";
		AdAnalyticsRepository repository = new AdAnalyticsRepository(context, AD_ANALYTICS_PATH);
		repository.save(bean);
	}

	private static ArrayList<AnalyticsBean> getAdStat(Context context) {
		String AD_ANALYTICS_PATH = ANALYTICS_PATH + "/" + TYPE_YD_AD + "/";
		AdAnalyticsRepository repository = new AdAnalyticsRepository(context, AD_ANALYTICS_PATH);
		return repository.getBeans(context);
	}
}
