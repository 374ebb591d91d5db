// Stand-in for the Play Billing Library's BillingClient: a client of the Store stand-in, answering its listeners on the main thread; a purchase flow starts the store's purchase screen for a result from the given activity.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Unlike the library, the builder ignores its context and needs no purchases listener, and bought
 * items reach no listener: the store screen's result goes back to the activity that launched the
 * flow, under the request code in the params.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private Builder() {
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        BillingResult result = Store.serviceResult();
        connected = result.getResponseCode() == BillingResponseCode.OK;
        mainHandler.post(() -> listener.onBillingSetupFinished(result));
    }

    public void endConnection() {
        connected = false;
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = answer();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            Intent intent = new Intent(activity, Store.PurchaseActivity.class).putExtra(Store.EXTRA_TYPE, params.type);
            activity.startActivityForResult(intent, params.requestCode);
        }
        return result;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        BillingResult result = answer();
        boolean ok = result.getResponseCode() == BillingResponseCode.OK;
        return new Purchase.PurchasesResult(result, ok ? Store.ownedPurchases(skuType) : null);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        BillingResult result = answer();
        List<SkuDetails> found = result.getResponseCode() == BillingResponseCode.OK ? Store.findProducts(params.type, params.skus) : null;
        mainHandler.post(() -> listener.onSkuDetailsResponse(result, found));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult answer = answer();
        BillingResult result = answer.getResponseCode() == BillingResponseCode.OK && !Store.consume(params.purchaseToken)
                ? new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "The item is not owned.") : answer;
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    private BillingResult answer() {
        return connected ? Store.serviceResult()
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "The client is not connected to the store.");
    }
}
