/*
 * Shows a full-screen web page whose address comes from the launching intent's "url" extra, and
 * closes at once when that extra is absent. A WebView with JavaScript enabled loads the page, and
 * a nested client keeps followed links inside the same view and hides the progress spinner when
 * each page finishes. Every resume reloads the starting address and registers a receiver that
 * finishes the screen when the hide broadcast arrives. That receiver is unregistered when the
 * activity is destroyed.
 */
package com.quaratra.village;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class WebViewActivity extends Activity {
    /**
     * Fallback sizes read in onCreate when the intent carries no "height" or "width" extra.
     */
    private static final int DEFAULT_HEIGHT = 300;
    private static final int DEFAULT_WIDTH = 400;
    /**
     * Action string added to the receiver's filter in onResume.
     */
    public static final String HIDE_WEBVIEW = "com.quaratra.webview.hide";
    private static final String LOGTAG = "WebViewActivity";
    public static final String SHOW_WEBVIEW = "com.quaratra.webview.show";
    private int height;
    private ProgressBar progressBar;
    private BroadcastReceiver recvr;
    private String url;
    private WebView webview;
    private int width;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.webview);
        // Without an address there is nothing to load, so the screen finishes and the rest of
        // setup is skipped, leaving webview and recvr null.
        this.url = getIntent().getStringExtra("url");
        if (this.url == null) {
            Log.d(LOGTAG, "no url, exiting");
            finish();
            return;
        }
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.webview = (WebView) findViewById(R.id.webView);
        this.webview.getSettings().setJavaScriptEnabled(true);
        // Installs the client that keeps followed links in this view and hides the spinner once a
        // page loads.
        this.webview.setWebViewClient(new BPCWebViewClient());
        this.webview.requestFocus(View.FOCUS_DOWN);
        // The spinner stays visible until onPageFinished sets it to GONE.
        this.progressBar.setVisibility(View.VISIBLE);
        this.width = getIntent().getIntExtra("width", DEFAULT_WIDTH);
        this.height = getIntent().getIntExtra("height", DEFAULT_HEIGHT);
        this.webview.loadUrl(this.url);
        // The receiver is only created here and starts listening when onResume registers it.
        this.recvr = new BroadcastReceiver() {
            // Closes this screen when the hide broadcast arrives.
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(HIDE_WEBVIEW)) {
                    WebViewActivity.this.finish();
                }
            }
        };
    }

    private class BPCWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link into the same view and returning true tells WebView that this
            // client handled the navigation itself.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the spinner after each page load, including later navigations.
            WebViewActivity.this.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks back through page history first, and leaves the screen only when no
        // history remains.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webview.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webview.goBack();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null checks cover an activity whose onCreate returned early without an address.
        if (this.webview != null && this.url != null) {
            this.webview.loadUrl(this.url);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(HIDE_WEBVIEW);
        // This registration is undone by the unregister call in onDestroy.
        registerReceiver(this.recvr, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // recvr is null when onCreate finished early for a missing address.
        if (this.recvr != null) {
            unregisterReceiver(this.recvr);
        }
    }
}
