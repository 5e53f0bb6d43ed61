/*
 * Hosts the OAuth web page handled by the base activity: it loads the a_web layout, supplies that
 * layout's WebView to the base class, and shows a cancelable progress dialog between the base
 * class's show and dismiss callbacks.
 */
package com.cyveren.ingredientspedia;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import com.cyveren.lib.oauth20.OAuthWebViewActivity;
import com.cyveren.lib.util.Logger;

public class WebActivity extends OAuthWebViewActivity {

	public static final String KEY_OAUTH_CHANNEL = "key_oauth_channel";
	public static final int OAUTH_WEIBO = 1;
	public static final int OAUTH_QZONE = 2;
	public static final int OAUTH_RENREN = 3;

	private ProgressDialog mProgressDialog;

	private int channel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_web);

		// The channel extra defaults to 0, which matches none of the three OAUTH constants.
		channel = getIntent().getIntExtra(KEY_OAUTH_CHANNEL, 0);


	}

	@Override
	protected void onShowProgress() {
		Logger.e("onShowProgress");
		super.onShowProgress();
		try {

			// A new dialog is created only when none is showing, so repeated show callbacks do not
			// stack dialogs.
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				mProgressDialog = ProgressDialog.show(this, "", "OAuth.....");
				mProgressDialog.setCancelable(true);
				mProgressDialog.setProgressStyle(android.R.style.Theme_Translucent);

				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
			}
		} catch (Exception e) {

		}
	}

	@Override
	protected void onDismissProgress() {
		Logger.e("onDismissProgress");
		super.onDismissProgress();
		try {

			// Any exception from dismiss is caught and ignored.
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
		} catch (Exception e) {

		}
	}

	@Override
	protected WebView getWebView() {
		return (WebView) findViewById(R.id.web_view);
	}

}
