package com.cyveren.lib.oauth20;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web screen: shows the page given under "web_view_url" in the subclass's WebView. When the page
 * goes to the redirect URL given under "redirect_url", the screen ends with RESULT_OK and that URL
 * under "access_token_url".
 */
public abstract class OAuthWebViewActivity extends Activity {

	public static final String KEY_URL = "web_view_url";
	public static final String KEY_REDIRECT_URL = "redirect_url";
	public static final String KEY_ACCESS_TOKEN_URL = "access_token_url";

	protected abstract WebView getWebView();

	protected void onShowProgress() {
	}

	protected void onDismissProgress() {
	}

	/**
	 * Runs after the subclass's onCreate, once its layout holds the WebView.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		final String redirectUrl = getIntent().getStringExtra(KEY_REDIRECT_URL);
		WebView webView = getWebView();
		// Set before loadUrl, so the first page already runs with JavaScript.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// True keeps the WebView from loading the redirect; the screen ends instead.
				return isRedirect(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Catches a redirect that didn't pass through shouldOverrideUrlLoading, such as
				// the first load, and shows no progress for it.
				if (!isRedirect(url)) {
					onShowProgress();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				onDismissProgress();
			}

			private boolean isRedirect(String url) {
				// A prefix match, so the redirect's query or fragment, e.g. "#access_token=…",
				// comes back whole. With no redirect URL given, the screen never ends by itself.
				if (redirectUrl == null || !url.startsWith(redirectUrl)) {
					return false;
				}
				// onPageFinished may not come for a page that isn't loaded, so progress is
				// dismissed here.
				onDismissProgress();
				setResult(RESULT_OK, new Intent().putExtra(KEY_ACCESS_TOKEN_URL, url));
				finish();
				return true;
			}
		});
		// Loaded after the client is set, so the first navigation is watched too.
		webView.loadUrl(getIntent().getStringExtra(KEY_URL));
	}
}
