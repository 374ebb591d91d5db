/*
 * Wraps the Play Billing Library client for in-app purchases and keeps any pending purchase flow
 * in three fields, so that handleActivityResult can match the store screen's result to the
 * listener given at launch. Owned purchases are loaded synchronously into a BillingCache, one item
 * type at a time. Product details are loaded asynchronously by a chain of callbacks: products
 * first, then subscriptions, then one final success report. Store purchase data passes through
 * verifiedPurchase before it is reported or cached, so a purchase whose signature does not check
 * against the key never reaches a listener or the cache.
 */
package com.zf3.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zf3.core.ZLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * The in-app billing helper over the Play Billing Library. A purchase flow starts the store screen
 * for a result, which comes back through handleActivityResult. Every purchase is checked against
 * the public key (SHA1withRSA over its JSON): one whose signature fails is neither reported nor
 * kept as bought.
 */
public class BillingClient {
  /**
   * These strings are passed to the library as the item type and are also stored on each Purchase
   * built here.
   */
  static final String ITEM_TYPE_INAPP = "inapp";
  static final String ITEM_TYPE_SUBS = "subs";

  // Extras of the store screen's result.
  static final String RESPONSE_CODE = "RESPONSE_CODE";
  static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
  static final String PURCHASE_SIGNATURE = "INAPP_DATA_SIGNATURE";

  /**
   * These negative codes cannot clash with the store's own response codes, which are zero or
   * positive.
   */
  static final int VERIFICATION_FAILED = -1003;
  static final int USER_CANCELLED = -1005;
  static final int UNKNOWN_PURCHASE_RESPONSE = -1006;

  private final com.android.billingclient.api.BillingClient client;
  private final String base64PublicKey;
  /**
   * Logging is off by default and affects only the debug messages sent through log().
   */
  private boolean logEnabled = false;

  // The pending purchase flow; the listener is null when none is pending.
  private int purchaseRequestCode;
  private String purchaseItemType;
  private PurchaseListener purchaseListener;

  public interface SetupListener {
    void onSetupFinished(BillingResult result);
  }

  public interface PurchaseListener {
    void onPurchaseFinished(BillingResult result, Purchase purchase);
  }

  public interface ConsumeListener {
    void onConsumeFinished(Purchase purchase, BillingResult result);
  }

  public interface InventoryListener {
    void onInventoryLoaded(BillingResult result, BillingCache cache);
  }

  /**
   * Building the library client does not connect it, so startSetup must run before any query,
   * purchase or consume.
   */
  public BillingClient(Context context, String base64PublicKey) {
    this.client = com.android.billingclient.api.BillingClient.newBuilder(context).build();
    this.base64PublicKey = base64PublicKey;
  }

  public void setLogEnabled(boolean enabled) {
    logEnabled = enabled;
  }

  /**
   * The listener is called from the library's connection callback and gets the store's code with
   * "Billing setup" as the message prefix.
   */
  public void startSetup(final SetupListener listener) {
    client.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
        listener.onSetupFinished(toResult(result, "Billing setup"));
      }
    });
  }

  /**
   * oldSkus and extraData belong to the older store API and are not passed on.
   */
  public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus, int requestCode,
                                 PurchaseListener listener, String extraData) {
    log("Launching the purchase flow for " + sku + ".");
    BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(itemType).setRequestCode(requestCode).build();
    com.android.billingclient.api.BillingResult result = client.launchBillingFlow(activity, params);
    // When the launch itself fails, the listener is answered at once and nothing is left pending,
    // so a later activity result for this request code is not claimed.
    if (result.getResponseCode() != BillingResponseCode.OK) {
      listener.onPurchaseFinished(toResult(result, "Unable to buy " + sku), null);
      return;
    }
    // The pending state is stored only after a successful launch, and it replaces any earlier
    // pending flow together with that flow's listener.
    purchaseRequestCode = requestCode;
    purchaseItemType = itemType;
    purchaseListener = listener;
  }

  /**
   * Claims the result of the pending purchase flow at most once: after the claim, or for another
   * request code, it returns false.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    if (purchaseListener == null || requestCode != purchaseRequestCode) {
      return false;
    }
    PurchaseListener listener = purchaseListener;
    // The field is cleared before any listener call, so a listener that launches a new flow keeps
    // its new pending state, and a repeated result for the same code returns false.
    purchaseListener = null;
    log("Purchase flow result: " + resultCode + ".");
    if (resultCode == Activity.RESULT_CANCELED) {
      listener.onPurchaseFinished(new BillingResult(USER_CANCELLED, "User cancelled the purchase."), null);
    } else if (resultCode != Activity.RESULT_OK || data == null) {
      listener.onPurchaseFinished(new BillingResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
    } else if (data.getIntExtra(RESPONSE_CODE, BillingResponseCode.OK) != BillingResponseCode.OK) {
      int response = data.getIntExtra(RESPONSE_CODE, BillingResponseCode.OK);
      listener.onPurchaseFinished(new BillingResult(response, "Purchase failed with response " + response + "."), null);
    } else {
      // The item type comes from the launch, because the result intent carries only the JSON and
      // its signature.
      Purchase purchase = verifiedPurchase(purchaseItemType, data.getStringExtra(PURCHASE_DATA), data.getStringExtra(PURCHASE_SIGNATURE));
      if (purchase == null) {
        listener.onPurchaseFinished(new BillingResult(VERIFICATION_FAILED, "Purchase signature verification failed."), null);
      } else {
        listener.onPurchaseFinished(new BillingResult(BillingResponseCode.OK, "Purchase succeeded."), purchase);
      }
    }
    return true;
  }

  public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
    // The callback reports the Purchase passed in, not the token the library returns.
    ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
    client.consumeAsync(params, new ConsumeResponseListener() {
      @Override
      public void onConsumeResponse(com.android.billingclient.api.BillingResult result, String purchaseToken) {
        listener.onConsumeFinished(purchase, toResult(result, "Consuming " + purchase.getSku()));
      }
    });
  }

  /**
   * Loads the owned purchases of both item types, without product details.
   */
  public void queryPurchases(InventoryListener listener) {
    // Runs synchronously, so the listener has been called before this method returns.
    BillingCache cache = new BillingCache();
    listener.onInventoryLoaded(loadPurchases(cache), cache);
  }

  /**
   * Loads the details of the products and then of the subscriptions, after the owned purchases when
   * withPurchases is set. The first failure ends the query.
   */
  public void querySkuDetails(boolean withPurchases, List<String> productIds, final List<String> subscriptionIds,
                              final InventoryListener listener) {
    final BillingCache cache = new BillingCache();
    // With withPurchases off, a placeholder OK lets the sku chain start straight away.
    BillingResult result = withPurchases ? loadPurchases(cache) : new BillingResult(BillingResponseCode.OK, "");
    if (!result.isSuccess()) {
      listener.onInventoryLoaded(result, cache);
      return;
    }
    // The second load runs only from the first load's success callback, and the final report only
    // from the second load's success callback. Either failure ends the chain with that failure's
    // result and whatever the cache holds by then.
    loadSkuDetails(ITEM_TYPE_INAPP, productIds, cache, listener, new Runnable() {
      @Override
      public void run() {
        loadSkuDetails(ITEM_TYPE_SUBS, subscriptionIds, cache, listener, new Runnable() {
          @Override
          public void run() {
            listener.onInventoryLoaded(new BillingResult(BillingResponseCode.OK, "Products loaded."), cache);
          }
        });
      }
    });
  }

  public void endConnection() {
    client.endConnection();
  }

  /**
   * Also drops a pending purchase flow, whose result can no longer come.
   */
  public void destroy() {
    purchaseListener = null;
    client.endConnection();
  }

  private void loadSkuDetails(String itemType, List<String> skus, final BillingCache cache, final InventoryListener listener,
                              final Runnable next) {
    // A null or empty list skips the query, so when both lists are empty the success report comes
    // synchronously.
    if (skus == null || skus.isEmpty()) {
      next.run();
      return;
    }
    SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(itemType).build();
    client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
      @Override
      public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult result, List<SkuDetails> details) {
        // On failure the chain stops here: next is not run and the listener gets the partly filled
        // cache.
        if (result.getResponseCode() != BillingResponseCode.OK) {
          listener.onInventoryLoaded(toResult(result, "Querying products"), cache);
          return;
        }
        for (SkuDetails skuDetails : details) {
          cache.putSkuDetails(skuDetails);
        }
        next.run();
      }
    });
  }

  private BillingResult loadPurchases(BillingCache cache) {
    // Products are loaded before subscriptions. If the subscription query fails, the products
    // already verified stay in the cache, but the failure is returned.
    for (String itemType : new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
      com.android.billingclient.api.Purchase.PurchasesResult owned = client.queryPurchases(itemType);
      if (owned.getBillingResult().getResponseCode() != BillingResponseCode.OK) {
        return toResult(owned.getBillingResult(), "Querying owned items");
      }
      for (com.android.billingclient.api.Purchase ownedPurchase : owned.getPurchasesList()) {
        // Purchases that fail verification are left out of the cache without failing the load;
        // verifiedPurchase has already logged them.
        Purchase purchase = verifiedPurchase(itemType, ownedPurchase.getOriginalJson(), ownedPurchase.getSignature());
        if (purchase != null) {
          cache.putPurchase(purchase);
        }
      }
    }
    return new BillingResult(BillingResponseCode.OK, "Owned items loaded.");
  }

  /**
   * Returns null, and logs, when the data is not a purchase or its signature does not match the key.
   */
  private Purchase verifiedPurchase(String itemType, String json, String signature) {
    try {
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      Signature verifier = Signature.getInstance("SHA1withRSA");
      // The key string is decoded from Base64 into an X.509 public-key spec on every call.
      verifier.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
      // The signature covers the exact UTF-8 bytes of the JSON string as received, so any change
      // to that string makes verification fail.
      verifier.update(json.getBytes(StandardCharsets.UTF_8));
      if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
        return new Purchase(itemType, json, signature);
      }
    } catch (Exception e) {
      ZLog.warningException("Billing", "Purchase data could not be verified.", e);
      return null;
    }
    // Reached only when the signature was read but did not match.
    ZLog.warning("Billing", "Purchase signature verification failed: " + json);
    return null;
  }

  private static BillingResult toResult(com.android.billingclient.api.BillingResult result, String operation) {
    // The message is the operation, a colon and the library's debug text, for example "Querying
    // products: " followed by that text.
    return new BillingResult(result.getResponseCode(), operation + ": " + result.getDebugMessage());
  }

  private void log(String message) {
    if (logEnabled) {
      ZLog.debug("Billing", message);
    }
  }
}
