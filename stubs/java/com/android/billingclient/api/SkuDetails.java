// Stand-in for the Play Billing Library's SkuDetails: a catalogue entry read from its JSON (productId, type).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String sku;
    private final String type;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        sku = json.getString("productId");
        type = json.getString("type");
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }
}
