/*
 * Checks the billing path from PlatformUtils to the game. The test BillingClient takes its
 * catalogue from the static products map, its owned purchases from ownedPurchases, and the
 * purchase that the next flow returns from completedPurchase. GameLibrary.calls records what the
 * game receives. Each test starts from a cleared store holding two products, a newly launched game
 * and loaded details, so a null completedPurchase means a flow that ends without a purchase.
 */
package com.quaratra.village;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.quaratra.griffin.PlatformUtils;

import game.GameLibrary;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private ActivityController<? extends Activity> game;

    @Before
    public void openStoreAndGame() {
        // The store state is static and survives between tests, so it is reset before each launch.
        BillingClient.products.clear();
        BillingClient.ownedPurchases.clear();
        BillingClient.completedPurchase = null;
        BillingClient.products.put("gems_small", new ProductDetails("gems_small", "Small gems", "10 gems", "$0.99", "USD"));
        BillingClient.products.put("gems_large", new ProductDetails("gems_large", "Large gems", "100 gems", "7,99 €", "EUR"));
        GameLibrary.calls.clear();
        game = Launcher.launch();
        loadProducts();
    }

    private static void loadProducts() {
        // gems_none is not in the store, so only two products come back.
        PlatformUtils.loadProductDetails(new ArrayList<String>(Arrays.asList("gems_small", "gems_large", "gems_none")));
        // Runs the posted callbacks so the product response reaches the game before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject order() throws Exception {
        // The first argument of the last onPurchaseComplete call is the order JSON.
        return new JSONObject((String) GameLibrary.last("onPurchaseComplete")[0]);
    }

    @Test
    public void productDetailsReachTheGame() throws Exception {
        JSONArray products = new JSONArray((String) GameLibrary.last("onProductsLoaded")[0]);
        assertEquals(2, products.length());
        // Index 1 holds gems_large because entries keep the order in which the ids were requested.
        JSONObject large = products.getJSONObject(1);
        assertEquals("gems_large", large.getString("m_externalId"));
        assertEquals("Large gems", large.getString("m_title"));
        assertEquals("100 gems", large.getString("m_description"));
        assertEquals("7,99 €", large.getString("m_price"));
        assertEquals("EUR", large.getString("m_currencyCode"));
    }

    @Test
    public void productsReachTheGameOnceAfterAPauseAndResume() {
        // Calls are cleared after the lifecycle churn so that only this one load is counted, and
        // it must arrive exactly once.
        game.pause().resume().pause().resume();
        GameLibrary.calls.clear();
        loadProducts();
        assertEquals(1, GameLibrary.calls.size());
    }

    @Test
    public void purchaseCompletesAndItsReceiptConsumes() throws Exception {
        BillingClient.completedPurchase = new Purchase("gems_large", "token-1", "GPA.1");
        // The id is given in upper case, yet the order names gems_large, so the id reaches the
        // manager in lower case.
        PlatformUtils.requestGooglePurchase("GEMS_LARGE");
        JSONObject order = order();
        assertEquals("PURCHASED", order.getString("m_state"));
        assertEquals("gems_large", order.getString("m_externalId"));
        // EUR comes from the cached details of gems_large.
        assertEquals("EUR", order.getString("m_currencyCode"));
        assertEquals("token-1", order.getString("m_receipt"));
        assertEquals("GPA.1", order.getString("m_transactionId"));
        assertEquals(1, BillingClient.ownedPurchases.size());

        // The whole order goes back in, and its m_receipt, token-1, is what gets consumed.
        PlatformUtils.consumeTransaction(order.toString());
        assertTrue(BillingClient.ownedPurchases.isEmpty());
    }

    @Test
    public void unpaidOrUnknownPurchasesAreCancelled() throws Exception {
        PlatformUtils.requestGooglePurchase("gems_small");
        // The exact string also pins the key order in which sendOrder puts the keys.
        assertEquals("{\"m_state\":\"CANCELLED\",\"m_externalId\":\"gems_small\",\"m_currencyCode\":\"USD\","
                + "\"m_receipt\":\"-1\",\"m_transactionId\":\"-1\"}", order().toString());

        // gems_none has no cached details, so the purchase is cancelled before any flow.
        PlatformUtils.requestGooglePurchase("gems_none");
        assertEquals("CANCELLED", order().getString("m_state"));
        assertEquals("gems_none", order().getString("m_externalId"));
    }

    @Test
    public void ownedPurchasesAreReportedAgain() throws Exception {
        BillingClient.ownedPurchases.add(new Purchase("gems_small", "token-2", "GPA.2"));
        // An owned purchase that is not yet consumed comes back as a PURCHASED order with its
        // token as receipt.
        PlatformUtils.consumeAllPurchased();
        assertEquals("PURCHASED", order().getString("m_state"));
        assertEquals("token-2", order().getString("m_receipt"));
    }
}
