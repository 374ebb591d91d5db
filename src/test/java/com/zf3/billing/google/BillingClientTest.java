package com.zf3.billing.google;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.billingclient.api.Store;
import com.zf3.HostTest;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BillingClientTest extends HostTest {
    private static final String GEM = "{\"productId\":\"gem\",\"purchaseToken\":\"t1\"}";
    private BillingClient client;
    private BillingResult result;
    private Purchase purchase;
    private BillingCache cache;

    @After
    public void resetStore() {
        Store.reset();
    }

    private BillingResult answer(int resultCode, Intent data) {
        client.launchPurchaseFlow(activity, "gem", "inapp", null, 14242, (r, p) -> { result = r; purchase = p; }, "x");
        assertFalse(client.handleActivityResult(1, resultCode, data));
        assertTrue(client.handleActivityResult(14242, resultCode, data));
        assertFalse(client.handleActivityResult(14242, resultCode, data));
        return result;
    }

    private static Intent bought(String json, String signature) {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Test
    public void resultsMapToCodesAndOnlyAMatchingSignaturePasses() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(GEM.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        client = new BillingClient(activity, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        client.startSetup(r -> { });

        assertEquals(-1005, answer(Activity.RESULT_CANCELED, null).getResponseCode());
        assertEquals(-1006, answer(Activity.RESULT_OK, null).getResponseCode());
        assertEquals(7, answer(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7)).getResponseCode());
        assertEquals(-1003, answer(Activity.RESULT_OK, bought(GEM.replace("t1", "t2"), signature)).getResponseCode());
        assertNull(purchase);
        assertTrue(answer(Activity.RESULT_OK, bought(GEM, signature)).isSuccess());
        assertEquals("t1", purchase.getPurchaseToken());
        assertEquals(signature, purchase.getSignature());

        Store.addOwnedPurchase("inapp", GEM, signature);
        Store.addOwnedPurchase("subs", "{\"productId\":\"vip\"}", signature);
        client.queryPurchases((r, c) -> { result = r; cache = c; });
        assertTrue(result.isSuccess());
        assertEquals("[gem]", cache.getPurchaseKeys().toString());

        Store.setServiceResponse(3);
        client.launchPurchaseFlow(activity, "gem", "inapp", null, 14242, (r, p) -> result = r, "x");
        assertEquals(3, result.getResponseCode());
        assertEquals("Unable to buy gem: The store answered 3.", result.getMessage());
    }
}
