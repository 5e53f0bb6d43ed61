/*
 * Configures the application at process start: it reads the install channel from manifest metadata
 * and sets two static flags when that channel appears in comma-separated lists, hands the
 * application to the social, web API and logging helpers, then prepares a per-package folder on
 * external storage marked with a .nomedia file. The static app field gives other code access to
 * this instance once onCreate has run.
 */
package com.cyveren.ingredientspedia;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import com.cyveren.ingredientspedia.social.renren.RenrenHelper;
import com.cyveren.ingredientspedia.social.sinaweibo.WeiboHelper;
import com.cyveren.ingredientspedia.webapi.CyverenWebAPI;
import com.cyveren.lib.util.Logger;

import java.io.File;

public class App extends Application {

	public static App app;
	public static boolean hideOtherExchanges = false;
	// Whether or not show update notice in diff market
	public static boolean hideUpdateNotice = false;
	public String mStrKey = "YOUR_MAP_KEY";

	@Override
	public void onCreate() {
		app = this;
		super.onCreate();
		// A missing metadata key makes getString return null and split throw; the catch then logs
		// it and later checks are skipped, so the flags keep their false defaults.
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			String channel = metaData.getString("UMENG_CHANNEL");
			// For example, a list of "a,b" with channel "b" yields ["a","b"], the second entry
			// matches, and the flag becomes true.
			String[] hiddenChannels = metaData.getString("HIDE_OTHER_EXCHANGE_APK_CHANNEL").split(",");
			for (int i = 0; i < hiddenChannels.length; i++) {
				if (hiddenChannels[i].equals(channel)) {
					hideOtherExchanges = true;
					break;
				}
			}
			hiddenChannels = metaData.getString("HIDE_CYVEREN_UPDATE_NOTICE").split(",");
			for (int i = 0; i < hiddenChannels.length; i++) {
				if (hiddenChannels[i].equals(channel)) {
					hideUpdateNotice = true;
					break;
				}
			}
		} catch (Exception e) {
			Logger.w(e);
		}
		WeiboHelper.setConfig(app);
		RenrenHelper.setConfig(app);
		CyverenWebAPI.setConfig(app);

		Logger.setConfig(app);

		// The parent "cyveren" folder is created first because mkdir builds only one level, so
		// making the package folder alone would fail when the parent is absent.
		try {
			String strTempDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cyveren/"
					+ getPackageName();
			File dir = new File(strTempDir);
			File parent = dir.getParentFile();
			if (!parent.exists()) {
				parent.mkdir();
			}
			if (!dir.exists()) {
				dir.mkdir();
			}
			String nomedia = strTempDir + "/" + ".nomedia";
			File nomediaF = new File(nomedia);
			if (!nomediaF.exists()) {
				nomediaF.createNewFile();
			}

		} catch (Exception e) {
			Logger.w(e);
		}

	}

	/**
	 * Removes a file, or a directory tree depth-first, because a directory must be emptied before
	 * its own delete can succeed.
	 */
	public static void delete(File file) {
		if (file.isFile()) {
			file.delete();
			return;
		}

		if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
				return;
			}
			for (int i = 0; i < childFiles.length; i++) {
				delete(childFiles[i]);
			}
			file.delete();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.e("!!!!!!!!!!!!!!onLowMemory!!!!!!!!!!!!");
	}

}
