/*
 * Tests AndroidIapManager against the Store billing classes. It covers setup, catalogue requests,
 * purchase flows answered through the activity's result, restore on resume, cleanup, and purchases
 * whose signature is rejected. Every engine callback is read from Engine.calls, and the handle
 * given to the constructor is the first argument of each one. Work moves between the GL thread and
 * the main looper more than once, so drain settles three times before anything is asserted. The
 * state of Store is reset after each test.
 */
package com.zf3.billing.google;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.Store;
import com.zf3.HostTest;
import com.zf3.core.CoreContext;
import com.zf3.core.events.ActivityResultReceived;
import com.zf3.engine.Engine;
import com.zf3.threads.ThreadManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AndroidIapManagerTest extends HostTest {
    /**
     * A purchase of product "gem" with token "t1"; it is paired below with the signature "c2ln",
     * which the manager does not accept.
     */
    private static final String GEM = "{\"productId\":\"gem\",\"purchaseToken\":\"t1\"}";
    /**
     * Counts ActivityResultReceived events that reach this instance; the instance is subscribed
     * only in claimedResultGoesNoFurther.
     */
    private int results;

    @After
    public void resetStore() {
        Store.reset();
    }

    @Subscribe
    public void onResult(ActivityResultReceived event) {
        results++;
    }

    private AndroidIapManager start() throws Exception {
        // The constructor starts setup, and drain lets it report onSetupFinished before the
        // manager is used.
        AndroidIapManager manager = new AndroidIapManager(7);
        drain();
        return manager;
    }

    /**
     * Each settle covers one round of GL-thread work followed by main-looper work; three rounds
     * give chained billing steps time to finish before assertions.
     */
    private static void drain() throws Exception {
        settle();
        settle();
        settle();
    }

    /** Plays Android's part in the purchase flow that the manager started. */
    private void answerFlow() throws Exception {
        drain();
        // Takes the intent the manager started for a result, lets Store.PurchaseActivity set its
        // result in create(), and returns that code and data to the game activity.
        IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();
        Store.PurchaseActivity store = Robolectric.buildActivity(Store.PurchaseActivity.class, flow.intent).create().get();
        shadowOf(activity).receiveResult(flow.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        drain();
    }

    /**
     * Drops the first argument, the manager handle, and returns the rest of the call's arguments.
     */
    private static List<Object> args(String method, int index) {
        List<Object> args = Engine.calls(method).get(index).args;
        return args.subList(1, args.size());
    }

    @Test
    public void setupReportsSupportAndNoThreadManagerReportsNone() throws Exception {
        start();
        assertEquals(Arrays.<Object>asList(7L, true), Engine.calls("onSetupFinished").get(0).args);
        // With no ThreadManager service, the constructor reports false at once; no drain runs
        // before the check.
        CoreContext.getInstance().putService(ThreadManager.class, null);
        new AndroidIapManager(8);
        assertEquals(Arrays.<Object>asList(8L, false), Engine.calls("onSetupFinished").get(1).args);
    }

    @Test
    public void requestProductsDataReportsCatalogueOrFailure() throws Exception {
        Store.addProduct("{\"productId\":\"gem\",\"type\":\"inapp\"}");
        Store.addProduct("{\"productId\":\"vip\",\"type\":\"subs\"}");
        AndroidIapManager manager = start();
        // No product "coin" was added to the store, so only gem and vip come back, one
        // onSkuDetailsReceived each, plus a single success for the whole request.
        manager.requestProductsData(new String[] {"gem", "coin"}, new String[] {"vip"});
        drain();
        Set<String> skus = new HashSet<String>();
        for (Engine.Call call : Engine.calls("onSkuDetailsReceived")) {
            skus.add(((SkuDetails) call.args.get(1)).getSku());
        }
        assertEquals(new HashSet<String>(Arrays.asList("gem", "vip")), skus);
        assertEquals(2, Engine.calls("onSkuDetailsReceived").size());
        assertEquals(1, Engine.calls("onRequestProductsSucceeded").size());

        // This service response makes the next catalogue request report one failure.
        Store.setServiceResponse(6);
        manager.requestProductsData(new String[] {"gem"}, new String[0]);
        drain();
        assertEquals(1, Engine.calls("onRequestProductsFailed").size());
    }

    @Test
    public void purchaseIsCanceledOrFails() throws Exception {
        AndroidIapManager manager = start();
        manager.purchase("gem");
        answerFlow();
        // With no flow response set, the store's answer is reported as a cancel for gem.
        assertEquals(Arrays.<Object>asList("gem"), args("onPurchaseCanceled", 0));

        Store.setNextFlowResponse(6);
        manager.purchaseSubscription("vip");
        answerFlow();
        Store.setNextFlowResponse(7);
        manager.purchase("gem");
        answerFlow();
        assertEquals("vip", args("onPurchaseFailed", 0).get(0));
        // The failure message carries the flow's response code, e.g. 7 gives "Purchase failed with
        // response 7."
        assertEquals(Arrays.<Object>asList("gem", "Purchase failed with response 7."), args("onPurchaseFailed", 1));
    }

    @Test
    public void restoreRunsOnResumeAndReportsFailure() throws Exception {
        start();
        // Pausing and resuming starts a restore, which succeeds with nothing owned, so nothing is
        // reported restored.
        controller.pause().resume();
        drain();
        assertEquals(1, Engine.calls("onRestorePurchasesSucceeded").size());
        assertEquals(0, Engine.calls("onPurchaseRestored").size());

        Store.setServiceResponse(6);
        controller.pause().resume();
        drain();
        assertEquals(1, Engine.calls("onRestorePurchasesFailed").size());
    }

    @Test
    public void cleanupAndDestroyEndTheConnectionOnce() throws Exception {
        AndroidIapManager manager = start();
        // The second cleanup comes after the connection has already ended, and the restore
        // afterwards fails with a "not connected" message.
        manager.cleanup();
        manager.cleanup();
        manager.restorePurchases();
        drain();
        assertTrue(args("onRestorePurchasesFailed", 0).get(0).toString().contains("not connected"));

        AndroidIapManager other = start();
        controller.pause().stop().destroy();
        other.cleanup();
        // With limit -1, split keeps trailing pieces, so a length of 3 means the phrase appears
        // exactly twice in the log.
        assertEquals(3, Engine.logText().split("already destroyed in \"cleanup\"", -1).length);
    }

    @Test
    public void badSignatureIsNeverBoughtRestoredOrCached() throws Exception {
        AndroidIapManager manager = start();
        // The flow returns the GEM purchase with the rejected signature, so the purchase fails and
        // nothing is cached for the first consume.
        Store.setNextFlowPurchase(GEM, "c2ln");
        manager.purchase("gem");
        answerFlow();
        manager.consume("gem");
        Store.addOwnedPurchase("inapp", GEM, "c2ln");
        // A restore that finds only the badly signed purchase still succeeds, but it restores
        // nothing, so the second consume cannot find gem.
        manager.restorePurchases();
        drain();
        manager.consume("gem");
        assertEquals("gem", args("onPurchaseFailed", 0).get(0));
        assertEquals(Arrays.<Object>asList("gem", "Purchases info is not available."), args("onConsumeFailed", 0));
        assertEquals(1, Engine.calls("onRestorePurchasesSucceeded").size());
        assertEquals(Arrays.<Object>asList("gem", "Purchase gem is not found."), args("onConsumeFailed", 1));
        assertEquals(0, Engine.calls("onPurchaseSucceeded").size() + Engine.calls("onPurchaseRestored").size());
    }

    @Test
    public void claimedResultGoesNoFurther() throws Exception {
        AndroidIapManager manager = start();
        CoreContext.getInstance().getEventBus().register(this);
        try {
            manager.purchase("gem");
            answerFlow();
            assertEquals(0, results);
            // The flow's own result was claimed by the manager, so results stayed 0; an event
            // posted directly with 14242 reaches this subscriber but adds no second cancel.
            CoreContext.getInstance().getEventBus().post(new ActivityResultReceived(14242, 0, null));
            assertEquals(1, results);
            assertEquals(1, Engine.calls("onPurchaseCanceled").size());
        } finally {
            // Unregistering in finally keeps the bus from calling this test instance after the
            // test.
            CoreContext.getInstance().getEventBus().unregister(this);
        }
    }
}
