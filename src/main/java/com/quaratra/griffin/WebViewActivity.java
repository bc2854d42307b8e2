/*
 * Shows the url extra full screen in a WebView with a progress bar. onCreate builds the views,
 * starts the first load and creates the hide receiver. onResume reloads the url and registers the
 * receiver, and onDestroy unregisters it. The receiver lets other code close the activity with a
 * broadcast.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * A simple full-screen WebView that loads the URL given in the "url" extra when started.
 * It closes itself when the "com.quaratra.webview.hide" broadcast is received.
 */
public class WebViewActivity extends Activity {

  /** The WebView displaying the page. */
  private WebView webView;
  /** The url we are to load. */
  private String url;
  /* Progress bar shown while loading urls through WebViews. */
  private ProgressBar progressBar;
  /** A broadcast receiver to close this activity when directed by the parent activity. */
  private BroadcastReceiver hideReceiver;

  /**
   * Keeps every link inside this WebView and hides the progress bar when a page finishes. The bar
   * is made visible only in onCreate, so later loads show no bar.
   */
  private class ProgressWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      view.loadUrl(url);
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      progressBar.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, so this call comes first.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    Context ctx = getApplicationContext();

    final String packageName = ctx.getPackageName();
    int webviewLayoutId = ctx.getResources().getIdentifier("webview",
        "layout", packageName);

    setContentView(webviewLayoutId);
    // Without a url there is nothing to show, so the activity closes.
    url = getIntent().getStringExtra("url");
    if (url == null) {
      finish();
    }
    // Views are found by name, so the layout must define the progressBar and webView ids.
    int progressBarId = ctx.getResources().getIdentifier("progressBar", "id",
        packageName);
    int webviewId = ctx.getResources().getIdentifier("webView", "id",
        packageName);
    progressBar = (ProgressBar) findViewById(progressBarId);
    webView = (WebView) findViewById(webviewId);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new ProgressWebViewClient());
    webView.requestFocus(View.FOCUS_DOWN);
    progressBar.setVisibility(View.VISIBLE);
    // onResume runs right after this and loads the same url again.
    webView.loadUrl(url);    
    
    hideReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context app, Intent intent) {
        // Only the hide action closes the activity.
        if (intent.getAction().equals("com.quaratra.webview.hide")) {
          finish();
        }
      }
    };
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    try {
      unregisterReceiver(hideReceiver);
    } catch (IllegalArgumentException e) {
      // the receiver is only registered in onResume, which is skipped when finishing early
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first steps through the page history; only when no history is left does the default
    // handling close the activity.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (webView.canGoBack()) {
        webView.goBack();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, so returning to the activity reloads the page.
    if (webView != null && url != null) {
      webView.loadUrl(url);
    }
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.quaratra.webview.hide");
    // Registered on each resume and released only in onDestroy.
    this.registerReceiver(hideReceiver, filter);
  }
}
