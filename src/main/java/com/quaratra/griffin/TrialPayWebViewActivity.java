package com.quaratra.griffin;

/**
 * The TrialPay offer wall: a WebViewActivity on the "url" extra of the
 * "com.quaratra.trialpay.webview.show" broadcast.
 */
public class TrialPayWebViewActivity extends WebViewActivity {

}
