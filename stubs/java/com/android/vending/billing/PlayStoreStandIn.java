/*
 * Stand-in for the Google Play Store's billing service: an in-process binder that answers unpaid.
 * Its catalogue is empty and nothing is owned until a test adds a product or marks one paid; the
 * purchases it then hands out are signed with its own RSA key pair (publicKey()). With no store
 * activity to show, buy() answers a started buy intent as the store's purchase screen would.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
    private final Context ctx;
    private final KeyPair keys;
    private final Map<String, String> catalogue = new LinkedHashMap<>(); // sku -> details JSON
    private final Set<String> paid = new HashSet<>();
    private final Map<String, String[]> owned = new LinkedHashMap<>(); // token -> {sku, data, signature}
    private int orders;

    public PlayStoreStandIn(Context ctx) throws GeneralSecurityException {
        this.ctx = ctx;
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        keys = g.generateKeyPair();
    }

    public String publicKey() { return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP); }

    public synchronized void addProduct(String sku, String price, String title) throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price).put("title", title).toString());
    }

    public synchronized void markPaid(String sku) { paid.add(sku); }

    public synchronized List<String> ownedSkus() {
        List<String> skus = new ArrayList<>();
        for (String[] p : owned.values()) skus.add(p[0]);
        return skus;
    }

    /** The store's answer to a started buy intent: paid products are bought (and owned), others end unpaid. */
    public synchronized Instrumentation.ActivityResult buy(Intent buyIntent) throws Exception {
        String sku = buyIntent.getStringExtra("sku");
        if (!paid.contains(sku)) return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        String token = "token-" + ++orders;
        String data = new JSONObject().put("orderId", "order-" + orders).put("packageName", buyIntent.getStringExtra("packageName"))
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", buyIntent.getStringExtra("payload")).put("purchaseToken", token).toString();
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(keys.getPrivate());
        s.update(data.getBytes(StandardCharsets.UTF_8));
        String sig = Base64.encodeToString(s.sign(), Base64.NO_WRAP);
        owned.put(token, new String[] {sku, data, sig});
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sig));
    }

    private static Bundle ok() {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        return b;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Play's service also answers 0 for subscriptions where they are supported; here every
        // type but inapp gives 3.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) if (catalogue.containsKey(sku)) details.add(catalogue.get(sku));
        Bundle b = ok();
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Play's service answers item already owned (7) or unavailable (4) instead of a buy
        // intent; this stub always hands out an intent, for any sku and even for one already
        // owned.
        Intent i = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku)
                .putExtra("payload", developerPayload).putExtra("type", type).putExtra("packageName", packageName);
        Bundle b = ok();
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return b;
    }

    /** Owned purchases, one per page, continued by token. */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        List<String[]> all = new ArrayList<>(owned.values());
        int from = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), sigs = new ArrayList<>();
        if (from < all.size()) {
            skus.add(all.get(from)[0]);
            data.add(all.get(from)[1]);
            sigs.add(all.get(from)[2]);
        }
        Bundle b = ok();
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
        if (from + 1 < all.size()) b.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(from + 1));
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
    }
}
