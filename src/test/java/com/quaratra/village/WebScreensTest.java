/*
 * Checks the screens that PlatformUtils opens for web content: a general web view, this package's
 * own WebViewActivity, an offer wall and an interstitial. Most tests launch the game, make the
 * call, then use startRequested to start the activity the game asked for. Each test then inspects
 * that screen's WebView through Robolectric's shadow: the URL loaded, the progress bar hidden once
 * a page finishes, back navigation, how links are handled and how the screen closes.
 */
package com.quaratra.village;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaratra.griffin.PlatformUtils;
import com.quaratra.griffin.TrialPayWebViewActivity;
import com.quaratra.griffin.TrialpayDealspotOfferActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * The URL already has a query string, so anything appended must start with &. No server is
     * needed here, since the shadow WebView only records what it is asked to load.
     */
    private static final String PAGE = "http://127.0.0.1:8080/page?a=1";

    /** Starts the activity that the game asked for, as Android would. */
    private static Activity startRequested(Activity game) {
        // Idles the main looper first, in case the start request was posted there.
        // getNextStartedActivity removes the intent it returns, so each call takes the next
        // activity that was asked for.
        shadowOf(Looper.getMainLooper()).idle();
        return Launcher.start(shadowOf(game).getNextStartedActivity()).get();
    }

    private static WebView webView(Activity screen) {
        // Every screen here uses R.id.webView for its WebView. A screen without that view gives
        // null, and the caller's next shadowOf call fails.
        return (WebView) screen.findViewById(R.id.webView);
    }

    @Test
    public void displayWebViewShowsThePageUntilClosed() {
        Activity game = Launcher.launch().get();
        PlatformUtils.displayWebView(PAGE);
        Activity screen = startRequested(game);
        // Fully qualified because this package has its own WebViewActivity, which the later tests
        // use.
        assertEquals(com.quaratra.griffin.WebViewActivity.class, screen.getClass());
        WebView webView = webView(screen);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        View progressBar = screen.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        // The shadow fetches nothing, so the test reports the page as finished by hand. The bar
        // must be visible before this call and gone after it.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        assertEquals(View.GONE, progressBar.getVisibility());

        // With history to return to, Back must be consumed and step the page back once, rather
        // than close the screen.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        PlatformUtils.closeWebView();
        // The looper must be idled before closeWebView's effect is visible as the screen
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void webScreensWithoutUrlClose() {
        // Started with no url extra, both WebViewActivity classes finish themselves during setup.
        assertTrue(Robolectric.buildActivity(com.quaratra.griffin.WebViewActivity.class, new Intent()).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void appWebViewActivityLoadsItsUrlAndClosesOnHide() {
        // Started directly with the url extra rather than through the game.
        Activity screen = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", PAGE)).setup().get();
        WebView webView = webView(screen);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());

        screen.sendBroadcast(new Intent(WebViewActivity.HIDE_WEBVIEW));
        // Idling the main looper delivers the HIDE_WEBVIEW broadcast, which is what makes the
        // screen finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void offerWallOpensOnTheUrlWithItsParams() {
        Activity game = Launcher.launch().get();
        PlatformUtils.showTrialPayOfferWall("sum", PAGE, "user=7&x=y");
        Activity wall = startRequested(game);
        assertEquals(TrialPayWebViewActivity.class, wall.getClass());
        // The params are URL-encoded and appended as tp_params with & after the existing query:
        // user=7&x=y becomes user%3D7%26x%3Dy.
        assertEquals(PAGE + "&tp_params=user%3D7%26x%3Dy", shadowOf(webView(wall)).getLastLoadedUrl());

        PlatformUtils.showTrialPayOfferWall("sum", PAGE, "");
        // With empty params nothing is appended. startRequested takes the second activity started,
        // because the first one was removed above.
        assertEquals(PAGE, shadowOf(webView(startRequested(game))).getLastLoadedUrl());
    }

    @Test
    public void interstitialFollowsItsLinks() {
        Activity game = Launcher.launch().get();
        PlatformUtils.showTrialPayInterstitial("sum", PAGE);
        Activity offer = startRequested(game);
        assertEquals(TrialpayDealspotOfferActivity.class, offer.getClass());
        WebView webView = webView(offer);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        WebViewClient client = shadow.getWebViewClient();

        // An ordinary http link is handled inside the view: the client returns true and loads the
        // link in this same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8080/next"));
        assertEquals("http://127.0.0.1:8080/next", shadow.getLastLoadedUrl());

        shadow.setCanGoBack(true);
        // The custom back link steps the view back once when there is history to return to.
        client.shouldOverrideUrlLoading(webView, "trialpay://back");
        assertEquals(1, shadow.getGoBackInvocations());

        // The tpbow prefix is removed and the rest opens through an outside VIEW intent, while the
        // offer screen stays open.
        client.shouldOverrideUrlLoading(webView, "tpbowhttps://offers.example/deal");
        Intent browser = shadowOf(offer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://offers.example/deal", browser.getDataString());
        assertFalse(offer.isFinishing());

        // The custom close link finishes the screen with RESULT_OK.
        client.shouldOverrideUrlLoading(webView, "trialpay://close");
        assertTrue(offer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(offer).getResultCode());
    }
}
