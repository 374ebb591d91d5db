// Stand-in for the Play store behind the billing library: it answers unpaid (setup succeeds, no products, nothing owned, each purchase flow cancelled by the user) unless a test's own call below sets otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public final class Store {
    static final String EXTRA_TYPE = "type";

    private static final List<SkuDetails> products = new ArrayList<>();
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static int serviceResponse = BillingResponseCode.OK;
    private static int nextFlowResponse = BillingResponseCode.USER_CANCELED;
    private static Purchase nextFlowPurchase;

    private Store() {
    }

    /** Adds a product to the catalogue, from its JSON with "productId" and "type" ("inapp" or "subs"). */
    public static void addProduct(String skuDetailsJson) throws JSONException {
        products.add(new SkuDetails(skuDetailsJson));
    }

    /** Adds an owned purchase of that type, its JSON (with "productId" and "purchaseToken") signed by the test. */
    public static void addOwnedPurchase(String skuType, String purchaseJson, String signature) throws JSONException {
        ownedPurchases(skuType).add(new Purchase(purchaseJson, signature));
    }

    /** The next purchase flow buys: it answers with this JSON and signature, and the purchase becomes owned. */
    public static void setNextFlowPurchase(String purchaseJson, String signature) throws JSONException {
        nextFlowPurchase = new Purchase(purchaseJson, signature);
        nextFlowResponse = BillingResponseCode.OK;
    }

    /** The next purchase flow ends with this response code (7: the item is already owned). */
    public static void setNextFlowResponse(int responseCode) {
        nextFlowPurchase = null;
        nextFlowResponse = responseCode;
    }

    /** Setup and every later call of a client answer with this code. */
    public static void setServiceResponse(int responseCode) {
        serviceResponse = responseCode;
    }

    public static void reset() {
        products.clear();
        owned.clear();
        serviceResponse = BillingResponseCode.OK;
        setNextFlowResponse(BillingResponseCode.USER_CANCELED);
    }

    static BillingResult serviceResult() {
        return new BillingResult(serviceResponse, serviceResponse == BillingResponseCode.OK ? "OK" : "The store answered " + serviceResponse + ".");
    }

    static List<SkuDetails> findProducts(String type, List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails product : products) {
            if (product.getType().equals(type) && skus.contains(product.getSku())) {
                found.add(product);
            }
        }
        return found;
    }

    static List<Purchase> ownedPurchases(String type) {
        if (!owned.containsKey(type)) {
            owned.put(type, new ArrayList<Purchase>());
        }
        return owned.get(type);
    }

    static boolean consume(String purchaseToken) {
        for (List<Purchase> purchases : owned.values()) {
            for (Iterator<Purchase> it = purchases.iterator(); it.hasNext(); ) {
                if (it.next().getPurchaseToken().equals(purchaseToken)) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    /** The store's purchase screen: answers the flow it was started for with the next outcome and closes. */
    public static class PurchaseActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent data = new Intent().putExtra("RESPONSE_CODE", nextFlowResponse);
            if (nextFlowPurchase != null) {
                ownedPurchases(getIntent().getStringExtra(EXTRA_TYPE)).add(nextFlowPurchase);
                data.putExtra("INAPP_PURCHASE_DATA", nextFlowPurchase.getOriginalJson())
                        .putExtra("INAPP_DATA_SIGNATURE", nextFlowPurchase.getSignature());
            }
            setResult(nextFlowResponse == BillingResponseCode.USER_CANCELED ? RESULT_CANCELED : RESULT_OK, data);
            setNextFlowResponse(BillingResponseCode.USER_CANCELED);
            finish();
        }
    }
}
