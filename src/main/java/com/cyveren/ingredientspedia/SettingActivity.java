/*
 * Shows the settings screen: a title bar with a back button, a login row, feedback and
 * recommended-apps entries, and the app name with its version. The login row is redrawn by
 * updateUserInfo, both when the screen is built and on every resume. When a user is logged in,
 * tapping the row asks for confirmation and then logs out. When nobody is logged in, tapping it
 * opens the login screen. The recommended-apps entry and its divider are shown or hidden together,
 * according to a global flag.
 */
package com.cyveren.ingredientspedia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.ingredientspedia.common.Common;
import com.cyveren.ingredientspedia.social.renren.RenrenOAuthObject;
import com.cyveren.ingredientspedia.user.UserInfo;
import com.cyveren.ingredientspedia.widget.TitleBar;
import com.cyveren.lib.util.SharePersistent;

public class SettingActivity extends BaseActivity {
	/**
	 * These views are rewired by updateUserInfo each time the login state is re-read, so they must
	 * be assigned before its first call.
	 */
	private ImageView imgNext;
	private LinearLayout userLayout;
	private TextView userName;
	private TextView exitText;;
	private TextView versionNameText;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_setting);
		initUI();
	}

	private void initUI() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		TextView centerView = (TextView) View.inflate(context, R.layout.v_title_text, null);
		centerView.setText(R.string.setting_title);
		titleBar.addCenterView(centerView);

		TextView leftView = (TextView) View.inflate(context, R.layout.v_title_left_button, null);
		titleBar.addLeftView(leftView);
		leftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		userLayout = (LinearLayout) findViewById(R.id.setting_user_info_layout);
		userName = (TextView) findViewById(R.id.setting_username);
		userName.setText(UserInfo.getInstance(getApplicationContext()).nick);
		exitText = (TextView) findViewById(R.id.exit_text);
		imgNext = (ImageView) findViewById(R.id.img_next);
		// Sets the row's label, the visibility of the exit text and arrow, and the click action
		// from the current login state.
		updateUserInfo();

		findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), FeedbackActivity.class);
				startActivity(intent);

			}
		});

		findViewById(R.id.additional_app).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), RecommendAppsActivity.class);
				startActivity(intent);

			}
		});
		// The divider and the entry are toggled together, so hiding the entry never leaves a stray
		// separator line.
		if(App.hideOtherExchanges) {
			findViewById(R.id.line).setVisibility(View.GONE);
			findViewById(R.id.additional_app).setVisibility(View.GONE);
		}else {
			findViewById(R.id.line).setVisibility(View.VISIBLE);
			findViewById(R.id.additional_app).setVisibility(View.VISIBLE);	
		}
		// versionNameText must be found before getAppVersionName runs, because that method writes
		// into it.
		versionNameText = (TextView) findViewById(R.id.versionName);
		getAppVersionName(getApplicationContext());
	}

	/**
	 * Asks for confirmation before logging out; the negative button does nothing beyond closing
	 * the dialog.
	 */
	private void exit() {
		Common.builder(context).setMessage("确定要退出登录吗?").setTitle("提示").setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A failure while clearing the Renren session is swallowed, so the local logout
				// below still runs.
				try {
					RenrenOAuthObject renren = new RenrenOAuthObject(getApplicationContext());
					renren.clearSession(getApplicationContext());
				} catch (Exception e) {
				}
				UserInfo.getInstance(getApplicationContext()).delete(context);
				// The saved feedback draft and email are removed too, so they are not kept after
				// logout.
				SharePersistent.getInstance().deletePerference(getApplicationContext(), "feedback_content");
				SharePersistent.getInstance().deletePerference(getApplicationContext(), "feedback_email");
				// Switches the row to its logged-out state, with the login label, the arrow and a
				// click that opens LoginActivity.
				updateUserInfo();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();

	}

	/**
	 * Each call replaces the row's click listener, so only the action matching the latest login
	 * state stays attached.
	 */
	private void updateUserInfo() {
		if (UserInfo.getInstance(getApplicationContext()).hasLogin()) {
			userName.setText(UserInfo.getInstance(getApplicationContext()).nick);
			exitText.setVisibility(View.VISIBLE);
			imgNext.setVisibility(View.GONE);
			userLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					exit();
				}
			});
		} else {
			userName.setText("登录");
			exitText.setVisibility(View.GONE);
			imgNext.setVisibility(View.VISIBLE);
			userLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
					startActivity(intent);
				}
			});
		}
	}

	@Override
	public void free() {
	}

	/**
	 * 获取应用程序的版本号
	 */
	public String getAppVersionName(Context context) {
		// Stays empty if the lookup throws, so the method then returns "" and leaves the label
		// unchanged.
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			// A null or empty version returns "" without touching the label; for version "1.2" the
			// label reads the app name followed by "V1.2".
			if (versionName == null || versionName.length() <= 0) {
				return "";
			} else {
				versionNameText.setText(getResources().getString(R.string.app_name) + "V" + versionName);
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the login state so that returning from LoginActivity shows the logged-in name
		// and the logout action.
		updateUserInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
