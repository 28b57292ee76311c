/*
 * Talks to the store's in-app billing service through a bound binder interface. startSetup binds
 * the service and publishes it only once in-app support is confirmed; after that,
 * launchPurchaseFlow, consumeAsync, queryPurchasesAsync and querySkuDetailsAsync each go through
 * async. async admits one operation at a time by holding its name in asyncOp, runs the work on a
 * new thread and posts the result to the main looper. There, end clears asyncOp, carries out a
 * deferred dispose and calls the listener unless the helper is disposed. The purchase flow only
 * fetches the buy intent in its work and stays open until handleActivityResult gets the store's
 * answer, and Purchase objects are built only from data that verify accepted.
 */
package com.galreto.android_billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Client of Google Play's in-app billing service, API version 3. One asynchronous operation runs at
 * a time, on a background thread; listeners are called on the main thread. Every purchase the store
 * returns must carry a valid SHA1withRSA signature by the app's public key, or it is refused.
 */
public class IabHelper {
    /** The helper's own result codes; the store's are 0 (OK) or positive. */
    public static final int ERR_REMOTE = -1001, ERR_BAD_RESPONSE = -1002, ERR_VERIFICATION = -1003, ERR_USER_CANCELLED = -1005;
    /**
     * INAPP is the item type passed on every store call, each of which also passes API version 3
     * as its first argument.
     */
    private static final String TAG = "IabHelper", INAPP = "inapp";
    /**
     * Shared result for work that finished without a store error; its response of 0 makes
     * isSuccess true.
     */
    private static final IabResult OK = new IabResult(0, "OK");

    /**
     * Thrown by async, and so by launchPurchaseFlow and every query or consume call, while another
     * operation has not yet reached end.
     */
    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String message) { super(message); }
    }

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }
    public interface QuerySkuDetailsFinishedListener { void onQuerySkuDetailsFinished(IabResult result, List<SkuDetails> skuDetails); }
    public interface QueryPurchasesFinishedListener { void onQueryPurchasesFinished(IabResult result, List<Purchase> purchases); }

    /**
     * Runs on the worker thread, fills out and returns the result; any exception it throws is
     * turned into ERR_REMOTE for a RemoteException and ERR_BAD_RESPONSE otherwise.
     */
    private interface Work<T> { IabResult run(List<T> out) throws Exception; }
    /**
     * Runs on the main thread with the work's result and list, and must lead to end, or the helper
     * stays busy.
     */
    private interface Done<T> { void run(IabResult result, List<T> out); }

    private final Context ctx;
    private final String key, pkg;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set only after isBillingSupported returned 0, and cleared on disconnect or dispose; it is
     * written on the setup thread and read on worker threads.
     */
    private volatile IInAppBillingService service;
    private volatile boolean debug, disposed;
    private ServiceConnection conn;
    private boolean disposeAfterAsync;
    /**
     * Name of the running operation, or null when idle; changed only under the helper's lock.
     */
    private String asyncOp;
    private int requestCode;
    /**
     * Set on the main thread when the buy screen is started, and cleared by handleActivityResult,
     * by a failed start or by dispose.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Binding and unbinding both go through the application context, not through the context
        // the caller passed.
        this.ctx = ctx.getApplicationContext();
        key = base64PublicKey;
        pkg = ctx.getPackageName();
    }

    public void enableDebugLogging(boolean enable) { debug = enable; }

    private void log(String message) { if (debug) Log.d(TAG, message); }

    /** Binds the store's billing service and checks that it supports in-app items. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        // The connection callback arrives on the main thread, and the support check is a blocking
        // remote call, so the check runs on its own thread.
        conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService s = IInAppBillingService.Stub.asInterface(binder);
                // A binder that does not yield the billing interface fails setup with response 3,
                // the same code used when binding fails.
                if (s == null) { setupDone(listener, new IabResult(3, "Billing service unavailable: no binder.")); return; }
                new Thread(() -> {
                    IabResult r;
                    try {
                        int c = s.isBillingSupported(3, pkg, INAPP);
                        // The service is published only on success, so after an unsupported answer
                        // every later call fails in service() with ERR_REMOTE.
                        if (c == 0) service = s;
                        r = new IabResult(c, c == 0 ? "Setup successful." : "In-app billing v3 not supported.");
                    } catch (RemoteException e) {
                        r = new IabResult(ERR_REMOTE, "RemoteException during setup: " + e);
                    }
                    setupDone(listener, r);
                }, "IabSetup").start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) { service = null; }
        };
        boolean bound;
        try {
            // The bind intent is limited to the store's package; a false return or a
            // SecurityException both end setup at once with response 3, and no connection callback
            // follows.
            bound = ctx.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND")
                    .setPackage("com.android.vending"), conn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) setupDone(listener, new IabResult(3, "Billing service unavailable on device."));
    }

    private void setupDone(OnIabSetupFinishedListener listener, IabResult r) {
        log("Setup: " + r);
        // The setup listener always runs on the main thread, and is skipped once the helper is
        // disposed.
        main.post(() -> { if (!disposed) listener.onIabSetupFinished(r); });
    }

    /** Unbinds now, or once the running asynchronous operation has ended. */
    public synchronized void disposeWhenFinished() {
        // While an operation runs, only a flag is set. end then disposes before its disposed
        // check, so that operation's listener is not called.
        if (asyncOp == null) dispose();
        else disposeAfterAsync = true;
    }

    private synchronized void dispose() {
        disposed = true;
        if (conn != null) {
            // unbindService throws IllegalArgumentException for a connection that is not bound,
            // for example when bindService returned false; the error is only logged.
            try { ctx.unbindService(conn); } catch (IllegalArgumentException e) { log("unbind: " + e); }
        }
        conn = null;
        service = null;
        // With the listener cleared, a purchase answer that arrives after dispose makes
        // handleActivityResult return false.
        purchaseListener = null;
    }

    private IInAppBillingService service() throws RemoteException {
        IInAppBillingService s = service;
        // A missing connection becomes a RemoteException, which async and consume report as
        // ERR_REMOTE.
        if (s == null) throw new RemoteException("Billing service not connected.");
        return s;
    }

    private <T> void async(String op, Work<T> work, Done<T> done) throws IabAsyncInProgressException {
        synchronized (this) {
            // The check and the claim happen under one lock, so of two concurrent callers only one
            // starts; the other gets the exception, and its listener is never called.
            if (asyncOp != null) throw new IabAsyncInProgressException("Can't start " + op + ": " + asyncOp + " is in progress.");
            asyncOp = op;
        }
        log("Starting " + op);
        new Thread(() -> {
            List<T> out = new ArrayList<>();
            IabResult r;
            try {
                r = work.run(out);
            } catch (Exception e) {
                // For example, a JSONException from malformed purchase data, or a
                // NullPointerException from a missing bundle list, is reported as
                // ERR_BAD_RESPONSE.
                r = new IabResult(e instanceof RemoteException ? ERR_REMOTE : ERR_BAD_RESPONSE, op + " failed: " + e);
            }
            IabResult result = r;
            // out is read on the main thread only after the worker has finished filling it.
            main.post(() -> done.run(result, out));
        }, op).start();
    }

    /** Ends the running operation (on the main thread), then reports unless the helper was disposed. */
    private void end(Runnable report) {
        synchronized (this) {
            log("Ending " + asyncOp);
            asyncOp = null;
            // This dispose happens before the disposed check in end, which is how a deferred
            // dispose suppresses the final report.
            if (disposeAfterAsync) dispose();
        }
        if (!disposed) report.run();
    }

    private static int response(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        // A null bundle, or one without RESPONSE_CODE, counts as 0. The cast to Number accepts
        // both Integer and Long values.
        return o == null ? 0 : ((Number) o).intValue();
    }

    private boolean verify(String data, String signature) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            // The key is decoded and parsed on every call. A malformed key or signature throws, is
            // logged, and falls through to the refusal below.
            s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))));
            s.update(data.getBytes(StandardCharsets.UTF_8));
            // Only a successful verify returns true; every other path, exceptions included, logs
            // the refusal and returns false.
            if (s.verify(Base64.decode(signature, Base64.DEFAULT))) return true;
        } catch (Exception e) {
            Log.e(TAG, "Signature check error: " + e);
        }
        Log.e(TAG, "Purchase refused, bad signature: " + data);
        return false;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String payload) throws IabAsyncInProgressException {
        this.<PendingIntent>async("launchPurchaseFlow", out -> {
            Bundle b = service().getBuyIntent(3, pkg, sku, INAPP, payload);
            int c = response(b);
            if (c != 0) return new IabResult(c, "Unable to buy " + sku);
            // A null bundle passes response() as 0, and then getParcelable throws a
            // NullPointerException. A missing BUY_INTENT fails in requireNonNull. Both are
            // reported as ERR_BAD_RESPONSE.
            out.add(Objects.requireNonNull(b.getParcelable("BUY_INTENT"), "no BUY_INTENT"));
            return OK;
        }, (r, out) -> {
            if (r.isSuccess()) {
                try {
                    // The code and listener are stored before the store's screen starts, so
                    // handleActivityResult can match the answer. Returning without end keeps
                    // asyncOp set, so no other operation can start until that answer comes.
                    this.requestCode = requestCode;
                    purchaseListener = listener;
                    act.startIntentSenderForResult(out.get(0).getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                } catch (Exception e) {
                    // If the buy screen cannot be started, the listener is cleared and the
                    // operation ends with ERR_REMOTE.
                    purchaseListener = null;
                    r = new IabResult(ERR_REMOTE, "Failed to send buy intent: " + e);
                }
            }
            IabResult fail = r;
            // A store refusal and a failed start both end the operation here, with no purchase.
            end(() -> listener.onIabPurchaseFinished(fail, null));
        });
    }

    /** Handles the store's answer to the purchase flow; false if the request code is not the flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener l = purchaseListener;
        // Only a matching code with a pending listener is handled. An answer with another request
        // code returns false and leaves the flow open.
        if (requestCode != this.requestCode || l == null) return false;
        // The listener is cleared before reporting, so a second result for the same code returns
        // false.
        purchaseListener = null;
        List<Purchase> out = new ArrayList<>();
        IabResult r = purchaseResult(resultCode, data, out);
        log("Purchase result: " + r);
        end(() -> l.onIabPurchaseFinished(r, out.isEmpty() ? null : out.get(0)));
        return true;
    }

    private IabResult purchaseResult(int resultCode, Intent data, List<Purchase> out) {
        try {
            int c = response(data == null ? null : data.getExtras());
            if (resultCode != Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED)
                return new IabResult(ERR_BAD_RESPONSE, "Unknown purchase result code " + resultCode);
            // Trace: RESULT_CANCELED with store code 0 gives ERR_USER_CANCELLED (-1005), while
            // RESULT_OK with store code 1 gives response 1.
            if (resultCode == Activity.RESULT_CANCELED || c != 0)
                return new IabResult(c != 0 ? c : ERR_USER_CANCELLED, "Purchase cancelled or not paid.");
            String json = data.getStringExtra("INAPP_PURCHASE_DATA"), sig = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (json == null || sig == null) return new IabResult(ERR_BAD_RESPONSE, "Purchase data or signature missing.");
            if (!verify(json, sig)) return new IabResult(ERR_VERIFICATION, "Purchase signature verification failed.");
            // The Purchase constructor throws JSONException on malformed data, which the catch
            // below reports as ERR_BAD_RESPONSE.
            out.add(new Purchase(json));
            return new IabResult(0, "Purchase successful.");
        } catch (Exception e) {
            return new IabResult(ERR_BAD_RESPONSE, "Bad purchase response: " + e);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        // A single consume becomes a one-item list, and its listener receives the only result.
        consumeAsync(Collections.singletonList(purchase), (ps, rs) -> listener.onConsumeFinished(purchase, rs.get(0)));
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) throws IabAsyncInProgressException {
        this.<IabResult>async("consume", out -> {
            // Purchases are consumed in order with one result each, so results line up by index
            // with purchases. The operation itself reports OK even when single consumes fail.
            for (Purchase p : purchases) out.add(consume(p));
            return OK;
        }, (r, out) -> end(() -> listener.onConsumeMultiFinished(purchases, out)));
    }

    private IabResult consume(Purchase p) {
        String token = p.getToken();
        // optString gives "" for a missing token, so such a purchase fails without a remote call.
        if (token.isEmpty()) return new IabResult(ERR_BAD_RESPONSE, "No purchase token for " + p.getSku());
        try {
            int c = service().consumePurchase(3, pkg, token);
            return new IabResult(c, (c == 0 ? "Consumed " : "Error consuming ") + p.getSku());
        } catch (RemoteException e) {
            return new IabResult(ERR_REMOTE, "RemoteException consuming " + p.getSku() + ": " + e);
        }
    }

    /** Owned in-app purchases, all pages; a purchase with a bad signature makes the result a failure. */
    public void queryPurchasesAsync(QueryPurchasesFinishedListener listener) throws IabAsyncInProgressException {
        this.<Purchase>async("queryPurchases", out -> {
            IabResult r = OK;
            String token = null;
            do {
                // The first page is requested with a null token. Each following page uses the
                // token the previous one returned, and the loop stops on a missing or empty token:
                // a first page that returns token "t" and a second that returns none means two
                // calls.
                Bundle b = service().getPurchases(3, pkg, INAPP, token);
                int c = response(b);
                // A store error on a later page returns that error, but purchases from earlier
                // pages stay in out and reach the listener.
                if (c != 0) return new IabResult(c, "Error querying purchases.");
                List<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST"), sigs = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists are read as parallel by index; a missing list throws
                // NullPointerException, which is reported as ERR_BAD_RESPONSE.
                for (int i = 0; i < data.size(); i++) {
                    if (verify(data.get(i), sigs.get(i))) out.add(new Purchase(data.get(i)));
                    else r = new IabResult(ERR_VERIFICATION, "Purchase signature verification failed.");
                }
                token = b.getString("INAPP_CONTINUATION_TOKEN");
            } while (token != null && !token.isEmpty());
            return r;
        }, (r, out) -> end(() -> listener.onQueryPurchasesFinished(r, out)));
    }

    public void querySkuDetailsAsync(List<String> skus, QuerySkuDetailsFinishedListener listener) throws IabAsyncInProgressException {
        this.<SkuDetails>async("querySkuDetails", out -> {
            // SKUs are sent in batches of 20: 45 SKUs make three calls, with 20, 20 and 5 items,
            // at i = 0, 20 and 40.
            for (int i = 0; i < skus.size(); i += 20) {
                Bundle q = new Bundle();
                // subList is copied into a new ArrayList, the type putStringArrayList takes.
                q.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus.subList(i, Math.min(i + 20, skus.size()))));
                Bundle b = service().getSkuDetails(3, pkg, INAPP, q);
                int c = response(b);
                // An error in a later batch returns after the earlier batches' details are already
                // in out.
                if (c != 0) return new IabResult(c, "Error querying sku details.");
                for (String json : b.getStringArrayList("DETAILS_LIST")) out.add(new SkuDetails(json));
            }
            return OK;
        }, (r, out) -> end(() -> listener.onQuerySkuDetailsFinished(r, out)));
    }
}
