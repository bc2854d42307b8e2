/*
 * Stand-in for Google Play Billing's ProductDetailsResponseListener (com.android.billingclient:billing is not served here):
 * only the members that IapManager calls.
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
