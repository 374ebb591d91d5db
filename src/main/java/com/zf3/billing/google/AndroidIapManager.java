/*
 * Bridges a native game layer to an in-app billing client. Public calls from the game hop onto the
 * UI thread to start purchases, consumes, restores and product queries, and most outcomes come
 * back through native callbacks posted on the game thread with the stored handle. Purchases known
 * so far live in one shared cache, updated under the object lock from purchase, consume and query
 * results. Lifecycle events from the event bus pass activity results to the client, re-run a
 * restore on each resume, and tear the client down on destroy, after which the handle is zero.
 */
package com.zf3.billing.google;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.SkuDetails;
import com.zf3.core.CoreContext;
import com.zf3.core.ZLog;
import com.zf3.core.events.ActivityResultReceived;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.threads.ThreadManager;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;

public class AndroidIapManager {
  /**
   * Opaque value passed as the first argument of every native callback. Zero means cleanup or
   * onActivityDestroy has already run, and both check it so their teardown runs once.
   */
  private long nativeHandle;
  private BillingClient billingClient;
  /**
   * Stays false until the setup listener reports success; it gates activity-result forwarding and
   * resume-triggered restores.
   */
  private boolean billingSupported = false;
  /**
   * Null until the first successful purchase or inventory load; written only through the
   * synchronized helpers, and read by consume and the already-owned branch.
   */
  private BillingCache purchases;
  private ThreadManager threadManager;

  public AndroidIapManager(long nativeHandle) {
    this.nativeHandle = nativeHandle;
    threadManager = CoreContext.getInstance().getService(ThreadManager.class);
    // With no thread manager, no callback could be posted to the game thread, so setup is reported
    // as failed right here and the instance neither registers on the bus nor creates a client.
    if (threadManager == null) {
      ZLog.error("Billing", "Failed to initialize billing: thread manager is absent.");
      onSetupFinished(this.nativeHandle, false);
      return;
    }
    CoreContext.getInstance().getEventBus().register(this);
    String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4dzFZRLvyZEJIJohQI/DziUzQZNvn8v+xhSFB3XpNvxOBUKDgLjI02/UUSW4/zBEtA6q0CPgD1zLKJs30sduzoUFPSuwjOi7W06Y9PrX1B8o+UP6W2k8gC82xQU4q1gjjh/N+DYWp91ANdeXKIB2+6dJkuCJMOSHYST4Bh4NOrfMQhGd+/Ubai2i2p1CdfSCdMP/qrSls23hrSmWneKPKitgJLQoOKRFhH43lvAx6MDcDk3S4Doz3KaEk+1vUcBuFJA0shdxpSw6kwub91VkmMGDJiB2ph4+AI/xxkxNgyemWHeyb23XOP5jIB+z4huN2aRar2Eljztder+wXMICUwIDAQAB";
    billingClient = new BillingClient(CoreContext.getInstance().getAppContext(), base64EncodedPublicKey);
    billingClient.setLogEnabled(true);
    // Setup completes asynchronously; the flag is written on the listener's thread first, then the
    // native side is told on the game thread.
    billingClient.startSetup(new BillingClient.SetupListener() {
      @Override
      public void onSetupFinished(BillingResult result) {
        billingSupported = result.isSuccess();
        if (!billingSupported) {
          ZLog.warning("Billing", "In-app billing is not available: " + result);
        }
        threadManager.runOnGameThread(new Runnable() {
          @Override
          public void run() {
            AndroidIapManager.this.onSetupFinished(AndroidIapManager.this.nativeHandle, billingSupported);
          }
        });
      }
    });
  }

  /**
   * Ends the client connection and leaves the bus; a second call, or a call after
   * onActivityDestroy, only logs an error because the handle is already zero.
   */
  public void cleanup() {
    if (nativeHandle == 0) {
      ZLog.error("Billing", "Native instance is already destroyed in \"cleanup\".");
      return;
    }
    // Cleared before teardown, so an exception from endConnection still leaves the instance marked
    // as finished.
    nativeHandle = 0;
    try {
      billingClient.endConnection();
    } catch (Exception e) {
      ZLog.errorException("Billing", "Exception in cleanup().", e);
    }
    CoreContext.getInstance().getEventBus().unregister(this);
  }

  public void purchase(final String productId) {
    threadManager.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        // "inapp" marks a one-time product, in contrast to "subs" in purchaseSubscription; both
        // share the same listener logic.
        launchPurchaseFlow(productId, "inapp");
      }
    });
  }

  public void purchaseSubscription(final String subscriptionId) {
    threadManager.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        launchPurchaseFlow(subscriptionId, "subs");
      }
    });
  }

  /**
   * Runs on the UI thread; its listener maps each result to one native callback: success, cancel,
   * already owned (success if cached, else failure) or failure.
   */
  private void launchPurchaseFlow(final String productId, String itemType) {
    BillingClient.PurchaseListener purchaseListener = new BillingClient.PurchaseListener() {
      @Override
      public void onPurchaseFinished(final BillingResult result, final Purchase purchase) {
        if (result.isSuccess()) {
          // Cached on the listener's thread before the game is told, so a consume issued from
          // onPurchaseSucceeded can already find the purchase.
          addPurchase(purchase);
          threadManager.runOnGameThread(new Runnable() {
            @Override
            public void run() {
              String purchaseDataJson = encodePurchase(purchase);
              AndroidIapManager.this.onPurchaseSucceeded(nativeHandle, purchase.getSku(), purchase.getPurchaseToken(), purchaseDataJson);
            }
          });
        } else if (result.getResponseCode() == -1005) {
          // Purchase was canceled by the user.
          threadManager.runOnGameThread(new Runnable() {
            @Override
            public void run() {
              AndroidIapManager.this.onPurchaseCanceled(nativeHandle, productId);
            }
          });
        } else if (result.getResponseCode() == 7) {
          // Item is already owned: report the known purchase if there is one.
          final Purchase existingPurchase = purchases != null ? purchases.getPurchase(productId) : null;
          threadManager.runOnGameThread(new Runnable() {
            @Override
            public void run() {
              // With no cached entry, for example before any restore or product query has filled
              // the cache, the client's message is reported as an ordinary failure.
              if (existingPurchase != null) {
                String purchaseDataJson = encodePurchase(existingPurchase);
                AndroidIapManager.this.onPurchaseSucceeded(nativeHandle, existingPurchase.getSku(), existingPurchase.getPurchaseToken(), purchaseDataJson);
              } else {
                AndroidIapManager.this.onPurchaseFailed(nativeHandle, productId, result.getMessage());
              }
            }
          });
        } else {
          threadManager.runOnGameThread(new Runnable() {
            @Override
            public void run() {
              AndroidIapManager.this.onPurchaseFailed(nativeHandle, productId, result.getMessage());
            }
          });
        }
      }
    };
    final Activity activity = CoreContext.getInstance().getActivity();
    try {
      // A fresh random string is generated for every launch.
      billingClient.launchPurchaseFlow(activity, productId, itemType, null, 14242, purchaseListener, UUID.randomUUID().toString());
    } catch (final Exception e) {
      ZLog.errorException("Billing", "Exception while purchasing.", e);
      threadManager.runOnGameThread(new Runnable() {
        @Override
        public void run() {
          AndroidIapManager.this.onPurchaseFailed(nativeHandle, productId, e.getMessage());
        }
      });
    }
  }

  /**
   * Packs the signature and the Base64 of the original JSON bytes into a small JSON object;
   * NO_WRAP keeps the encoding on one line. Example: original JSON "{}" encodes to "e30=", giving
   * {"signature" : "<sig>", "purchase-info" : "e30="}.
   */
  private String encodePurchase(Purchase purchase) {
    byte[] purchaseInfo;
    try {
      purchaseInfo = purchase.getOriginalJson().getBytes("UTF-8");
    } catch (Exception e) {
      // If the bytes cannot be produced, purchase-info becomes an empty string instead of the call
      // failing.
      purchaseInfo = new byte[0];
    }
    String purchaseInfoEncoded = Base64.encodeToString(purchaseInfo, Base64.NO_WRAP);
    return "{\"signature\" : \"" + purchase.getSignature() + "\", \"purchase-info\" : \"" + purchaseInfoEncoded + "\"}";
  }

  /**
   * Both lookup failures are reported synchronously on the caller's thread; only a found purchase
   * moves to the UI thread to be consumed.
   */
  public void consume(String productId) {
    if (purchases == null) {
      onConsumeFailed(nativeHandle, productId, "Purchases info is not available.");
      return;
    }
    final Purchase purchase = purchases.getPurchase(productId);
    if (purchase == null) {
      onConsumeFailed(nativeHandle, productId, String.format("Purchase %s is not found.", productId));
      return;
    }

    threadManager.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        consumePurchase(purchase);
      }
    });
  }

  private void consumePurchase(final Purchase purchase) {
    try {
      billingClient.consumeAsync(purchase, new BillingClient.ConsumeListener() {
        @Override
        public void onConsumeFinished(final Purchase consumedPurchase, final BillingResult result) {
          if (result.isSuccess()) {
            // The cache entry is dropped by the SKU the client returns, before the game hears of
            // the success.
            removePurchase(consumedPurchase.getSku());
            threadManager.runOnGameThread(new Runnable() {
              @Override
              public void run() {
                AndroidIapManager.this.onConsumeSucceeded(nativeHandle, consumedPurchase.getSku());
              }
            });
          } else {
            threadManager.runOnGameThread(new Runnable() {
              @Override
              public void run() {
                // The failure reports the SKU of the purchase that was passed in, not the one from
                // the listener.
                AndroidIapManager.this.onConsumeFailed(nativeHandle, purchase.getSku(), result.getMessage());
              }
            });
          }
        }
      });
    } catch (final Exception e) {
      ZLog.errorException("Billing", "Exception while consuming purchase.", e);
      threadManager.runOnGameThread(new Runnable() {
        @Override
        public void run() {
          AndroidIapManager.this.onConsumeFailed(nativeHandle, purchase.getSku(), e.getMessage());
        }
      });
    }
  }

  /**
   * Also started by onActivityResume whenever billing setup succeeded.
   */
  public void restorePurchases() {
    threadManager.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        restorePurchasesInternal();
      }
    });
  }

  /**
   * On success the loaded inventory is merged first; then, on the game thread, every cached
   * purchase is reported through onPurchaseRestored before the success callback.
   */
  private void restorePurchasesInternal() {
    try {
      billingClient.queryPurchases(new BillingClient.InventoryListener() {
        @Override
        public void onInventoryLoaded(final BillingResult result, BillingCache cache) {
          if (result.isSuccess()) {
            mergePurchases(cache);
            threadManager.runOnGameThread(new Runnable() {
              @Override
              public void run() {
                reportRestoredPurchases();
                AndroidIapManager.this.onRestorePurchasesSucceeded(nativeHandle);
              }
            });
          } else {
            threadManager.runOnGameThread(new Runnable() {
              @Override
              public void run() {
                AndroidIapManager.this.onRestorePurchasesFailed(nativeHandle, result.getMessage());
              }
            });
          }
        }
      });
    } catch (final Exception e) {
      ZLog.errorException("Billing", "Exception in restorePurchasesInternal.", e);
      threadManager.runOnGameThread(new Runnable() {
        @Override
        public void run() {
          AndroidIapManager.this.onRestorePurchasesFailed(nativeHandle, e.getMessage());
        }
      });
    }
  }

  /**
   * Walks the whole cache, which can include purchases added by earlier purchases or merges, not
   * just the latest query; the lock keeps it from interleaving with merges.
   */
  private synchronized void reportRestoredPurchases() {
    for (String productId : purchases.getPurchaseKeys()) {
      Purchase purchase = purchases.getPurchase(productId);
      final String purchaseDataJson = encodePurchase(purchase);
      onPurchaseRestored(nativeHandle, purchase.getSku(), purchase.getPurchaseToken(), purchaseDataJson);
    }
  }

  public void requestProductsData(final String[] productIDs, final String[] subscriptionIDs) {
    threadManager.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        queryProducts(Arrays.asList(productIDs), Arrays.asList(subscriptionIDs));
      }
    });
  }

  private void queryProducts(List<String> productIDs, List<String> subscriptionIDs) {
    try {
      billingClient.querySkuDetails(true, productIDs, subscriptionIDs, new BillingClient.InventoryListener() {
        @Override
        public void onInventoryLoaded(final BillingResult result, BillingCache cache) {
          if (result.isSuccess()) {
            mergePurchases(cache);
            // Details go to native code directly on the listener's thread, before the game-thread
            // success callback is posted.
            for (SkuDetails details : cache.skuDetailsById.values()) {
              onSkuDetailsReceived(nativeHandle, details);
            }
            threadManager.runOnGameThread(new Runnable() {
              @Override
              public void run() {
                // A product query also reports every cached purchase as restored before its own
                // success callback.
                reportRestoredPurchases();
                AndroidIapManager.this.onRequestProductsSucceeded(nativeHandle);
              }
            });
          } else {
            threadManager.runOnGameThread(new Runnable() {
              @Override
              public void run() {
                AndroidIapManager.this.onRequestProductsFailed(nativeHandle, result.getMessage());
              }
            });
          }
        }
      });
    } catch (final Exception e) {
      ZLog.errorException("Billing", "Exception in requestProductsData.", e);
      threadManager.runOnGameThread(new Runnable() {
        @Override
        public void run() {
          AndroidIapManager.this.onRequestProductsFailed(nativeHandle, e.getMessage());
        }
      });
    }
  }

  /**
   * An inventory without SKU details, as from a restore, swaps only the purchases inside an
   * existing cache so earlier details survive; any other inventory, or the first one, replaces the
   * cache whole. Example: a query loads details for 3 SKUs, then a restore with no details keeps
   * those 3 and replaces only the purchases.
   */
  private synchronized void mergePurchases(BillingCache inventory) {
    if (purchases != null && inventory.skuDetailsById.isEmpty()) {
      purchases.purchases = inventory.purchases;
      return;
    }
    purchases = inventory;
  }

  /**
   * Creates the cache on first use, so a purchase can be recorded before any inventory has loaded.
   */
  private synchronized void addPurchase(Purchase purchase) {
    if (purchases == null) {
      purchases = new BillingCache();
    }
    purchases.putPurchase(purchase);
  }

  private synchronized void removePurchase(String productId) {
    if (purchases != null) {
      purchases.removePurchase(productId);
    }
  }

  @Subscribe
  public void onActivityResult(ActivityResultReceived event) {
    // Before setup succeeds the client is not asked, and the event passes on untouched.
    if (!billingSupported) {
      return;
    }
    try {
      // A result the billing client claimed goes no further on the bus. Results meant for other
      // request codes are left alone.
      if (billingClient.handleActivityResult(event.requestCode, event.resultCode, event.data)) {
        CoreContext.getInstance().getEventBus().cancelEventDelivery(event);
      }
    } catch (Exception e) {
      ZLog.errorException("Billing", "Exception in onActivityResult.", e);
    }
  }

  /**
   * Same once-only teardown as cleanup, but destroys the client rather than ending its connection;
   * whichever runs first clears the handle, so the other only logs.
   */
  @Subscribe
  public void onActivityDestroy(GameActivityOnDestroyCalled event) {
    if (nativeHandle == 0) {
      ZLog.error("Billing", "Native instance is already destroyed in \"onActivityDestroy\".");
      return;
    }
    nativeHandle = 0;
    try {
      billingClient.destroy();
    } catch (Exception e) {
      ZLog.errorException("Billing", "Exception in onActivityDestroy.", e);
    }
    CoreContext.getInstance().getEventBus().unregister(this);
  }

  @Subscribe
  public void onActivityResume(GameActivityOnResumeCalled event) {
    // Each resume runs a full restore, so the game again gets onPurchaseRestored for every cached
    // purchase, then onRestorePurchasesSucceeded.
    if (billingSupported) {
      restorePurchases();
    }
  }

  /**
   * Native callbacks; each takes the stored handle first, which is zero once teardown has run.
   */
  private native void onSkuDetailsReceived(long instance, SkuDetails skuDetails);

  private native void onSetupFinished(long instance, boolean isBillingSupported);

  private native void onPurchaseRestored(long instance, String sku, String purchaseToken, String purchaseInfo);

  private native void onPurchaseSucceeded(long instance, String productId, String purchaseToken, String purchaseInfo);

  private native void onPurchaseCanceled(long instance, String productId);

  private native void onPurchaseFailed(long instance, String productId, String message);

  private native void onConsumeFailed(long instance, String productId, String message);

  private native void onConsumeSucceeded(long instance, String productId);

  private native void onRestorePurchasesSucceeded(long instance);

  private native void onRestorePurchasesFailed(long instance, String message);

  private native void onRequestProductsSucceeded(long instance);

  private native void onRequestProductsFailed(long instance, String message);
}
