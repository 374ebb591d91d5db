package com.zf3.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store signed it: the original JSON, its signature and the item type. Its id is
 * the product id, the key under which BillingCache files it.
 */
public class Purchase {
  private final String itemType;
  private final String sku;
  private final String purchaseToken;
  private final String originalJson;
  private final String signature;

  /**
   * This throws JSONException when the text is not a JSON object or has no productId. A missing
   * purchaseToken gives an empty string.
   */
  public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
    JSONObject json = new JSONObject(jsonPurchaseInfo);
    this.itemType = itemType;
    this.sku = json.getString("productId");
    this.purchaseToken = json.optString("purchaseToken");
    // The exact original text is kept, because the signature was checked over these bytes and a
    // re-serialized JSON could differ.
    this.originalJson = jsonPurchaseInfo;
    this.signature = signature;
  }

  /**
   * The id is the product id, so two purchases of the same product share one id.
   */
  public String getId() {
    return sku;
  }

  public String getType() {
    return itemType;
  }

  public String getSku() {
    return sku;
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }
}
