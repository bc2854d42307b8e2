/*
 * Turns billing-library callbacks into JSON order records and hands each one as a string to
 * PlatformUtils.onPurchaseCompleteCallback. When a purchase state changes, the newest stored
 * transaction for the product supplies the order id. When no transaction is found, or a purchase
 * request returns anything other than RESULT_OK, a cancelled record with "-1" receipt and
 * transaction ids is sent instead. Every record carries the product id as m_externalId and a fixed
 * USD currency code.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.util.Log;

import java.util.List;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing implemenation of the Observer interface, where our code would handle what happens when
 * an item is successfully purchased, or whatever.
 */
public final class GriffinBillingObserver extends AbstractBillingObserver {

    private final static String LOGTAG = "GriffinBillingObserver"; 

    /**
     * The activity goes to AbstractBillingObserver, and getLastTransaction later reads it as the
     * inherited activity field when it queries stored transactions.
     */
    public GriffinBillingObserver(Activity activity) {
        super(activity);
    }

    @Override
    public void onBillingChecked(boolean supported) {
        // The result is only logged, so whether billing is supported changes nothing here.
        Log.d(LOGTAG, "onBillingChecked: " + supported);
    }


    /**
     * The call back received from a purchase request.
     * @param productId the product Id, of course
     * @param purchaseState PurchaseState.PURCHASED, PENDING, etc
     */
    @Override
    public void onPurchaseStateChanged(String productId, Transaction.PurchaseState purchaseState) {
        final String LOGPREFIX = "*** ";

        Log.d(LOGTAG, LOGPREFIX + "onPurchaseStateChanged: " + productId + "->" + purchaseState.name());
        // The thread is logged so you can see which thread the billing library calls back on.
        Log.d(LOGTAG, LOGPREFIX + "callback received on: " + Thread.currentThread().toString());

        // a lot of the following mirrors code in onRequestPurchaseResponse.
        JSONObject orderinfo = new JSONObject();

        // This is null when the product has no stored transactions, and a null value selects the
        // cancelled branch below.
        Transaction transaction = getLastTransaction(productId);
        if ( transaction != null ) {
            try {
                Log.d(LOGTAG, LOGPREFIX + "transaction: " + transaction.purchaseState.name());
                Log.d(LOGTAG, LOGPREFIX + "transaction: " + transaction.orderId);

                // The reported state comes from the callback argument, not from
                // transaction.purchaseState, which is only logged above. The receipt and
                // transaction id both carry the same order id.
                orderinfo.put("m_state", purchaseState.name());
                orderinfo.put("m_externalId", productId);
                orderinfo.put("m_currencyCode", "USD");
                orderinfo.put("m_receipt", transaction.orderId);
                orderinfo.put("m_transactionId", transaction.orderId);

            } catch (JSONException e) {
                // On a JSON error this method returns, so nothing is sent to PlatformUtils.
                e.printStackTrace();
                return;
            }
        } else {

            try {
                Log.d(LOGTAG, LOGPREFIX + "NO transaction: " + purchaseState.name());
                // Without a transaction the record is always marked CANCELLED, whatever
                // purchaseState the callback brought, and -1 is used for both the receipt and the
                // transaction id.
                orderinfo.put("m_state", Transaction.PurchaseState.CANCELLED);
                orderinfo.put("m_currencyCode", "USD");
                orderinfo.put("m_externalId", productId);
                orderinfo.put("m_receipt", "-1");
                orderinfo.put("m_transactionId", "-1");

            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }

        Log.d(LOGTAG, LOGPREFIX + "sending order data to griffin: " + orderinfo.toString());

        // Example: product "x" with order "123" in state PURCHASED yields m_state PURCHASED,
        // m_externalId x, m_currencyCode USD, and 123 as both m_receipt and m_transactionId.
        PlatformUtils.onPurchaseCompleteCallback( orderinfo.toString() );
    }

    /**
     * Callback for a response for a purchase request from the user. This way we can check that
     * we actually need to perform some action if it wasn't even attempted.
     */
    @Override
    public void onRequestPurchaseResponse(String productId, BillingRequest.ResponseCode responseCode) {
        Log.d(LOGTAG, "onRequestPurchaseResponse: " + productId + "/" + responseCode.name());
        Log.d(LOGTAG, "*** callback received on: " + Thread.currentThread().toString());

        // Only failed requests produce a record here. On RESULT_OK this method sends nothing and
        // leaves the report to onPurchaseStateChanged.
        if (responseCode != BillingRequest.ResponseCode.RESULT_OK) {
            JSONObject orderinfo = new JSONObject();

            try {
                orderinfo.put("m_state", Transaction.PurchaseState.CANCELLED);
                orderinfo.put("m_currencyCode", "USD");
                orderinfo.put("m_externalId", productId);
                orderinfo.put("m_receipt", "-1");
                orderinfo.put("m_transactionId", "-1");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d(LOGTAG, "*** sending user cancel to griffin: " + orderinfo.toString());
            PlatformUtils.onPurchaseCompleteCallback( orderinfo.toString() );
        }
    }

    /**
     * Get the last processed transaction for our given product. Mainly used to find the order #
     * @param productId
     * @return the Transaction info
     */
    private Transaction getLastTransaction(String productId) {
        // The list may be null or empty, and both cases are treated as "no transaction".
        List<Transaction> transactions = BillingController.getTransactions(activity, productId);

        Transaction transaction;
        if ( transactions != null && transactions.size() > 0 ) {
            // The last element is taken as the most recent one, so with three stored transactions
            // index 2 is returned.
            transaction = transactions.get(transactions.size()-1);
        } else  {
            Log.d(LOGTAG, "*** unable to find transactions for item " + productId);
            transaction = null;
        }

        return transaction;
    }

    /**
     * Used for dumping our past transactions just for debugging/reference
     * @param activity
     * @param productId
     */
    private static void dumpTransactions(Activity activity, String productId) {
        // Logs the notification, order and product id of each stored transaction. A null list logs
        // only the header line.
        List<Transaction> transactions = BillingController.getTransactions(activity, productId);

        Log.d(LOGTAG, "--Recent Transactions--");
        if (transactions != null) {
            for (Transaction t : transactions) {
                Log.d(LOGTAG, "notification id: " + t.notificationId);
                Log.d(LOGTAG, "order id: " + t.orderId);
                Log.d(LOGTAG, "product id: " + t.productId);
            }
        }
    }
}
