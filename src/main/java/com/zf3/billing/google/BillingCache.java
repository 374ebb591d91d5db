/*
 * Keeps two in-memory lookup tables for billing. Product details are keyed by their SKU string and
 * purchases by purchase id. Both are filled through the package-private put methods and read or
 * pruned by id or type.
 */
package com.zf3.billing.google;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingCache {
    Map<String, SkuDetails> skuDetailsById = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    BillingCache() {
    }

    public Purchase getPurchase(String id) {
        return purchases.get(id);
    }

    public void removePurchase(String id) {
        if (purchases.containsKey(id)) {
            purchases.remove(id);
        }
    }

    /**
     * Returns a copy of the ids, so a caller may change the list while the cache changes, and
     * neither affects the other.
     */
    List<String> getPurchaseKeys() {
        return new ArrayList<String>(purchases.keySet());
    }

    List<String> getPurchaseIdsByType(String type) {
        ArrayList<String> ids = new ArrayList<>();
        for (Purchase p: purchases.values()) {
            if (p.getType().equals(type)) {
                ids.add(p.getId());
            }
        }
        return ids;
    }

    void putSkuDetails(SkuDetails details) {
        skuDetailsById.put(details.getSku(), details);
    }

    void putPurchase(Purchase purchase) {
        purchases.put(purchase.getId(), purchase);
    }
}
