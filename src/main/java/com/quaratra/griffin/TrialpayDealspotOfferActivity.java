package com.quaratra.griffin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TrialpayDealspotOfferActivity extends Activity {

	private WebView webView;

	/**
	 * Calls super.onKeyDown directly so that, once no history is left, the default back handling
	 * runs instead of this class's override.
	 */
	private void handleBack(int keyCode, KeyEvent event) {
		if (webView.canGoBack()) {
			webView.goBack();
		} else
			super.onKeyDown(keyCode, event);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passing null means no saved state is restored; the page is always loaded fresh from the
		// intent.
		super.onCreate(null);
		Context ctx = getApplicationContext();

		final String packageName = ctx.getPackageName();
		// Layout and view ids are found by name at runtime, so the app must provide a webview
		// layout containing a WebView with the id webView.
		int webviewLayoutId = ctx.getResources().getIdentifier("webview",
				"layout", packageName);

		setContentView(webviewLayoutId);
		// The intent must carry extras, since getExtras is dereferenced directly.
		final String dispatchUrl = getIntent().getExtras().getString(
				"TPDS_DISPATCH_URL");

		int webviewId = ctx.getResources().getIdentifier("webView", "id",
				packageName);
		webView = (WebView) findViewById(webviewId);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.loadUrl(dispatchUrl);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The http prefix also covers https.
				if (url.startsWith("http")) {
					view.loadUrl(url);
				} else if (url.startsWith("trialpay://close")) {
					setResult(RESULT_OK);
					finish();
				} else if (url.startsWith("trialpay://back")) {
					if (webView.canGoBack()) {
						webView.goBack();
					}
				} else {
					// "tpbow" prefixed urls are opened outside the web view
					if (url.startsWith("tpbow")) {
						// For example, tpbow followed by an https address becomes that https
						// address, which is then opened outside this view by whichever app handles
						// it.
						url = url.substring("tpbow".length());
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					startActivity(intent);
				}
				// Returning true means the WebView never loads a url on its own; each one is
				// handled above.
				return true;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& webView.getVisibility() == View.VISIBLE) {
			handleBack(keyCode, event);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
