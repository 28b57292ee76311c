/*
 * Drives FBNAndroidBilling from a Robolectric MainActivity against a store object registered as
 * the billing service, and checks what reaches the engine through the callbacks that NativeEngine
 * records. setUp resets the billing singleton and the recorded calls so that each test starts
 * fresh. start binds the store and waits for the init callback, and buy takes a purchase through
 * the started buy screen and the activity result. Waiting means polling: helper work runs on
 * background threads and posts its results to the main looper, which waitFor idles until a
 * condition holds or five seconds pass.
 */
package com.galreto.android_billing;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.galreto.android_billing.util.IabHelper;
import com.galreto.android_billing.util.IabResult;
import com.galreto.android_billing.util.Purchase;
import com.galreto.android_billing.util.SkuDetails;
import com.galreto.ll7.MainActivity;

import host.Device;
import nativeengine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Billing as the engine drives it: FBNAndroidBilling over IabHelper, against the Play Store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FBNAndroidBillingTest {
    /**
     * Must equal IabBroadcastReceiver.ACTION, or the registered receiver does not react.
     */
    private static final String UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private PlayStoreStandIn store;

    @Before
    public void setUp() throws Exception {
        // Each test is a fresh app process: no billing instance left from an earlier test.
        ReflectionHelpers.setStaticField(FBNAndroidBilling.class, "mInstance", null);
        NativeEngine.calls.clear();
        Device.sharedStorage();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        store = new PlayStoreStandIn(app);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms for up to five seconds; each round runs the main looper's posted tasks,
        // and the assert fails the test on timeout.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Arguments of the n-th call (from 1) of a native callback, once it has come. */
    private static Object[] call(String method, int n) throws InterruptedException {
        // n counts from 1, so the restore test's second start waits for the second init callback.
        waitFor(() -> NativeEngine.received(method).size() >= n);
        return NativeEngine.received(method).get(n - 1);
    }

    private static boolean logged(String start) {
        // A prefix match over every captured log line, so a message logged in any earlier step
        // also counts.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(start));
    }

    /** Initializes billing with the store bound, as the engine does at start. */
    private void start(String key, int n) throws InterruptedException {
        // Without this registration, as in initializeWithoutStoreFails, setup reports false.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store.asBinder());
        FBNAndroidBilling.initialize(activity, key, true);
        // Argument 1 of the init callback is the success flag.
        assertEquals(true, call("cppInitializedCallback", n)[1]);
    }

    /** Buys through the store's buy screen; its answer comes back through MainActivity.onActivityResult. */
    private Object[] buy(String sku, int n) throws Exception {
        FBNAndroidBilling.startPurchase(sku);
        // The buy screen is started from a result posted to the main looper, so the test polls for
        // it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // handleActivityResult only accepts an answer that carries the flow's request code.
        assertEquals(10001, started.requestCode);
        Instrumentation.ActivityResult answer = store.buy(started.intent);
        // Delivers the store's answer to MainActivity.onActivityResult, which passes it on to
        // billing.
        shadowOf(activity).receiveResult(started.intent, answer.getResultCode(), answer.getResultData());
        return call("cppPurchaseCallback", n);
    }

    @Test
    public void initializeBindsTheStoreAndListensForPurchaseUpdates() throws Exception {
        start(store.publicKey(), 1);
        // The log line appears only if initialize registered a receiver for this action.
        activity.sendBroadcast(new Intent(UPDATED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("Received broadcast notification"));
    }

    @Test
    public void initializeWithoutStoreFails() throws Exception {
        FBNAndroidBilling.initialize(activity, store.publicKey(), true);
        assertEquals(false, call("cppInitializedCallback", 1)[1]);
        // A failed setup leaves no receiver registered.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(UPDATED)));
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        store.addProduct("coins", "$1", "Coins");
        start(store.publicKey(), 1);
        Object[] c = buy("coins", 1);
        // A product that is listed but never marked paid gives a failed purchase, no Purchase
        // object and nothing owned.
        assertTrue(((IabResult) c[1]).isFailure());
        assertNull(c[2]);
        assertTrue(store.ownedSkus().isEmpty());
    }

    @Test
    public void paidPurchaseSucceeds() throws Exception {
        store.markPaid("coins");
        start(store.publicKey(), 1);
        Object[] c = buy("coins", 1);
        assertTrue(((IabResult) c[1]).isSuccess());
        assertEquals("coins", ((Purchase) c[2]).getSku());
    }

    @Test
    public void purchaseSignedWithAnotherKeyIsRefused() throws Exception {
        store.markPaid("coins");
        // The key comes from a second store instance, so the helper refuses the purchase with
        // ERR_VERIFICATION.
        start(new PlayStoreStandIn(app).publicKey(), 1);
        Object[] c = buy("coins", 1);
        assertEquals(IabHelper.ERR_VERIFICATION, ((IabResult) c[1]).getResponse());
        assertNull(c[2]);
    }

    @Test
    public void consumeOneConsumesOnlyAnOwnedSku() throws Exception {
        store.markPaid("coins");
        start(store.publicKey(), 1);
        buy("coins", 1);
        // Asking for an SKU that is not owned changes nothing, and as the final count shows, makes
        // no consume callback.
        FBNAndroidBilling.requestConsumeProduct("gems");
        assertEquals(Collections.singletonList("coins"), store.ownedSkus());
        FBNAndroidBilling.requestConsumeProduct("coins");
        Object[] c = call("cppConsumeCallback", 1);
        assertTrue(((IabResult) c[1]).isSuccess());
        assertEquals("coins", ((Purchase) c[2]).getSku());
        assertTrue(store.ownedSkus().isEmpty());
        assertEquals(1, NativeEngine.received("cppConsumeCallback").size());
    }

    @Test
    public void consumeAllEmptiesTheStore() throws Exception {
        store.markPaid("coins");
        store.markPaid("gems");
        start(store.publicKey(), 1);
        buy("coins", 1);
        // The second purchase is checked against the second purchase callback.
        buy("gems", 2);
        FBNAndroidBilling.requestConsumeAll();
        // This flow is awaited through its log message, not through a callback.
        waitFor(() -> logged("End consumption all flow."));
        assertTrue(store.ownedSkus().isEmpty());
    }

    @Test
    public void detailsComeOnlyForCatalogueProducts() throws Exception {
        store.addProduct("coins", "$1", "Coins");
        store.addProduct("gems", "$2", "Gems");
        start(store.publicKey(), 1);
        // The unknown SKU is dropped, and the details keep the requested order.
        FBNAndroidBilling.requestPurchasesInfo(new String[] {"gems", "unknown", "coins"});
        SkuDetails[] details = (SkuDetails[]) call("cppRequestDetailsCallback", 1)[1];
        assertEquals(Arrays.asList("gems", "coins"), Arrays.stream(details).map(SkuDetails::getSku).collect(toList()));
    }

    @Test
    public void restoreAfterRestartReturnsOwnedPurchases() throws Exception {
        store.markPaid("coins");
        store.markPaid("gems");
        start(store.publicKey(), 1);
        buy("coins", 1);
        buy("gems", 2);
        // Initializing a second time, as after a restart, produces the second init callback.
        start(store.publicKey(), 2);
        FBNAndroidBilling.requestRestore();
        Purchase[] owned = (Purchase[]) call("cppRequestRestoreCallback", 1)[1];
        assertEquals(Arrays.asList("coins", "gems"), Arrays.stream(owned).map(Purchase::getSku).collect(toList()));
    }

    @Test
    public void destroyUnregistersAndUnbinds() throws Exception {
        start(store.publicKey(), 1);
        FBNAndroidBilling.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(UPDATED)));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // destroy unbinds exactly one connection and leaves none bound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
