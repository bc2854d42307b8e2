/*
 * Wraps one BillingClient for one-time INAPP products and turns every billing outcome into JSON
 * that the game receives through PlatformUtils callbacks. The client is built in the constructor
 * but only connects when connectBilling runs. queryProductDetails fills the productDetails cache,
 * and purchaseProduct depends on it: an id that is not cached is cancelled without any flow.
 * Results of a launched flow arrive in onPurchasesUpdated, and queryPurchases replays owned
 * purchases. Both go through sendPurchase and sendOrder. consumePurchase takes back an order JSON
 * from the game and consumes the token held in its m_receipt.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play billing for in-app products. Every outcome reaches the game as an order through
 * PlatformUtils.onPurchaseCompleteCallback, with the keys that GriffinBillingObserver wrote.
 */
public class IapManager implements PurchasesUpdatedListener {
    private static final String LOGTAG = "IapManager";

    /**
     * Built once with this object as its purchases listener, so the result of every purchase flow
     * lands in onPurchasesUpdated.
     */
    private final BillingClient billingClient;
    /** Details of the products loaded so far, by product id; a purchase needs them. */
    private final Map<String, ProductDetails> productDetails = new ConcurrentHashMap<String, ProductDetails>();
    /** The product of the purchase flow last launched, for a flow that ends without purchases. */
    private String purchasingProductId;

    /**
     * enablePendingPurchases lets purchases that are still pending be delivered, and sendPurchase
     * reports them as PENDING.
     */
    public IapManager(Activity activity) {
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Both outcomes are only logged, so a failed setup or a later disconnect is not retried here.
     */
    public void connectBilling() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i(LOGTAG, "billing setup finished: " + billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(LOGTAG, "billing service disconnected");
            }
        });
    }

    /**
     * All ids go out in one request as INAPP products. Ids that the store does not know are absent
     * from the response, so the array sent to the game can be shorter than the input: three ids
     * asked with two known gives two entries.
     */
    public void queryProductDetails(ArrayList<String> productIds) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> detailsList) {
                JSONArray productInfo = new JSONArray();
                for (ProductDetails details : detailsList) {
                    // Cached before the JSON is built, so a product whose entry fails to serialise
                    // can still be bought.
                    productDetails.put(details.getProductId(), details);
                    // INAPP products carry a one-time offer, which supplies the formatted price
                    // and the currency code.
                    ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
                    try {
                        productInfo.put(new JSONObject()
                                .put("m_externalId", details.getProductId())
                                .put("m_title", details.getTitle())
                                .put("m_description", details.getDescription())
                                .put("m_price", offer.getFormattedPrice())
                                .put("m_currencyCode", offer.getPriceCurrencyCode()));
                    } catch (JSONException e) {
                        PlatformUtils.logException(e);
                    }
                }
                // Sent once per response, and as an empty array when nothing came back.
                PlatformUtils.onProductsLoadedCallback(productInfo.toString());
            }
        });
    }

    /**
     * If no details are loaded, or the launch itself is refused, the game gets a CANCELLED order
     * at once, with -1 as both receipt and transaction id.
     */
    public void purchaseProduct(Activity activity, String productId) {
        ProductDetails details = productDetails.get(productId);
        if (details == null) {
            Log.w(LOGTAG, "no details loaded for " + productId);
            sendOrder("CANCELLED", productId, "-1", "-1");
            return;
        }
        // Remembered before launching because a flow that ends without purchases names no product,
        // and onPurchasesUpdated needs one for its cancellation.
        purchasingProductId = productId;
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
                .build();
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        // Only a refused launch is handled here. The outcome of a flow that did launch arrives
        // later in onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            sendOrder("CANCELLED", productId, "-1", "-1");
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any response other than OK with a list, such as a user cancel or an error, becomes one
        // CANCELLED order for purchasingProductId. That field is never cleared, so it names the
        // last launched product, or is null if no flow was ever launched.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                sendPurchase(purchase);
            }
        } else {
            Log.d(LOGTAG, "purchase flow ended: " + billingResult.getResponseCode());
            sendOrder("CANCELLED", purchasingProductId, "-1", "-1");
        }
    }

    /**
     * Owned purchases go through the same path as fresh ones, so a purchase that is not yet
     * consumed reaches the game again as an order. Nothing is consumed here.
     */
    public void queryPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                for (Purchase purchase : purchases) {
                    sendPurchase(purchase);
                }
            }
        });
    }

    /**
     * Consumes the purchase whose token is the order's m_receipt.
     */
    public void consumePurchase(String transactionJson) {
        String purchaseToken;
        try {
            // m_receipt holds the purchase token that sendOrder wrote, so the game passes back the
            // order JSON it received.
            purchaseToken = new JSONObject(transactionJson).getString("m_receipt");
        } catch (JSONException e) {
            PlatformUtils.logException(e, "consumePurchase: " + transactionJson);
            // Malformed JSON or a missing m_receipt is logged, and nothing is consumed.
            return;
        }
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        // The result is only logged, and the game gets no callback for a consume.
        billingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                Log.i(LOGTAG, "consumed " + token + ": " + billingResult.getResponseCode());
            }
        });
    }

    private void sendPurchase(Purchase purchase) {
        // Any state other than PURCHASED is reported as PENDING.
        String state = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? "PURCHASED" : "PENDING";
        // Only the first product id is used, so a purchase that holds several products becomes one
        // order for the first of them.
        sendOrder(state, purchase.getProducts().get(0), purchase.getPurchaseToken(), purchase.getOrderId());
    }

    private void sendOrder(String state, String productId, String receipt, String transactionId) {
        // A null productId can come from onPurchasesUpdated, and it must not reach
        // ConcurrentHashMap.get, which throws on null keys.
        ProductDetails details = productId == null ? null : productDetails.get(productId);
        JSONObject orderinfo = new JSONObject();
        try {
            orderinfo.put("m_state", state);
            // JSONObject.put with a null value removes the key, so a cancellation with no known
            // product carries no m_externalId.
            orderinfo.put("m_externalId", productId);
            orderinfo.put("m_currencyCode",
                    details == null ? "USD" : details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
            orderinfo.put("m_receipt", receipt);
            orderinfo.put("m_transactionId", transactionId);
        } catch (JSONException e) {
            PlatformUtils.logException(e);
            // If building the JSON fails, the game receives nothing for this outcome.
            return;
        }
        Log.d(LOGTAG, "sending order data to griffin: " + orderinfo);
        PlatformUtils.onPurchaseCompleteCallback(orderinfo.toString());
    }
}
