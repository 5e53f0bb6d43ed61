/*
 * Static helpers for offering, opening and detecting other apps. getCustomeDialog fills a custom
 * download dialog from an ApkBean. Its OK button starts a DownloadPackage for the bean's URL, and
 * both buttons close the dialog. openApp fires a VIEW intent for a URI, and hasAppInstalled scans
 * the installed packages for a given package name.
 */
package com.cyveren.ingredientspedia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyveren.ingredientspedia.bean.ApkBeanList;
import com.cyveren.ingredientspedia.common.DownloadPackage;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.Tools;

import java.util.List;

public class Tool {
	// 创建自定义的Dialog
	public static AlertDialog getCustomeDialog(final Context context, final ApkBeanList.ApkBean downloadApk) {
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		// create() does not display the dialog, so the caller must call show() on the returned
		// instance.
		final AlertDialog aDialog = ab.create();
		// 将自定义的对话框布局加载至View
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup view = (ViewGroup) inflater.inflate(com.cyveren.ingredientspedia.R.layout.v_exchange_download_dialog, null);

		aDialog.setView(view, 0, 0, 0, 0);

		// With a null vendor, the developer field keeps whatever text the layout gives it.
		if (downloadApk.vendor != null) {
			TextView developer = (TextView) view
					.findViewById(com.cyveren.ingredientspedia.R.id.exchange_dev);
			developer.setText("开发者：" + downloadApk.vendor);
		}

		TextView appname = (TextView) view
				.findViewById(com.cyveren.ingredientspedia.R.id.exchange_appname);
		appname.setText("名称：" + downloadApk.name);

		TextView size = (TextView) view.findViewById(com.cyveren.ingredientspedia.R.id.exchange_size);
		size.setVisibility(View.GONE);

		TextView detail = (TextView) view
				.findViewById(com.cyveren.ingredientspedia.R.id.exchange_des0);
		detail.setText(downloadApk.content);

		ImageView photo = (ImageView) view.findViewById(com.cyveren.ingredientspedia.R.id.exchange_photo);
		// Starts loading the icon from downloadApk.icon into the image view, then sets the default
		// drawable at once.
		ImageCacheProtocol protocol = new ImageCacheProtocol(context, downloadApk.icon);
		protocol.startTrans(photo);
		photo.setImageResource(com.cyveren.ingredientspedia.R.drawable.image_default_color);

		Button okBut = (Button) view.findViewById(com.cyveren.ingredientspedia.R.id.exchange_ok);
		okBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The two strings passed after the URL are the download titles, the second one
				// carrying the app's name.
				new DownloadPackage(context, downloadApk.download_url, "正在下载应用", "正在下载应用-"+downloadApk.name);
				aDialog.cancel();
			}

		});

		Button cancelBut = (Button) view.findViewById(com.cyveren.ingredientspedia.R.id.exchange_cancel);
		cancelBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				aDialog.cancel();
			}

		});
		RelativeLayout exchangeDetail = (RelativeLayout) view.findViewById(com.cyveren.ingredientspedia.R.id.exchange_detail0);
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) exchangeDetail.getLayoutParams();
		// LayoutParams height is in raw pixels, so the detail area is 300 px tall whatever the
		// screen density.
		layout.height = 300;

		exchangeDetail.setLayoutParams(layout);

		return aDialog;
	}
	

	/**
	 * Returns false for an empty URL, or when starting the activity throws, for example when no
	 * app can handle the URI; it returns true only after startActivity succeeds.
	 */
	public static boolean openApp(Context context, String openUrl) {
		boolean result = false;
		if (!Tools.isEmptyString(openUrl)) {
			try {
				Uri uri = Uri.parse(openUrl);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(uri);
				context.startActivity(i);
				result = true;
			} catch (Exception e) {
			}
		}
		return result;
	}

	public static boolean hasAppInstalled(Context context, String packageName) {
		boolean result = false;
		if (!Tools.isEmptyString(packageName)) {
			// GET_UNINSTALLED_PACKAGES also lists packages that were removed but kept their data,
			// so those count as installed too. An empty name returns false, and the loop stops at
			// the first exact match.
			List<PackageInfo> pakageinfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
			for (PackageInfo packageInfo : pakageinfos) {
				if (packageInfo.packageName.equals(packageName)) {
					result = true;
					break;
				}
			}
		}

		return result;
	}
    
}
