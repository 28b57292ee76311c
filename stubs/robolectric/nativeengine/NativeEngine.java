/*
 * Stand-in for the game's native engine (libmain.so), which is not rebuilt here. Under
 * Robolectric it lets NativeActivity start without loading the library, and it is the engine's
 * side of JNI: every native callback the Java side makes lands in calls, for a run or a test to
 * read. Registered through shadows= in robolectric.properties.
 */
package nativeengine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import com.galreto.android_billing.FBNAndroidBilling;
import com.galreto.android_billing.util.IabResult;
import com.galreto.android_billing.util.Purchase;
import com.galreto.android_billing.util.SkuDetails;
import com.galreto.httpHelper.FbnHttpObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeEngine {
    /** Each call: the native method's name, then its arguments. */
    public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

    static void receive(Object... call) {
        calls.add(call);
    }

    /** The arguments of every call of the named method, in order. */
    public static List<Object[]> received(String method) {
        List<Object[]> found = new ArrayList<Object[]>();
        synchronized (calls) {
            for (Object[] call : calls) {
                if (call[0].equals(method)) found.add(call);
            }
        }
        return found;
    }

    /** NativeActivity's onCreate would load the engine: only Activity's part runs. */
    @Implements(NativeActivity.class)
    public static class ShadowNativeActivity extends ShadowActivity {
        @RealObject private NativeActivity realActivity;

        @Implementation
        protected void onCreate(Bundle savedInstanceState) {
            reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
        }

        @ForType(Activity.class)
        interface ActivityReflector {
            @Direct
            void onCreate(Bundle savedInstanceState);
        }
    }

    @Implements(FbnHttpObject.class)
    public static class ShadowFbnHttpObject {
        @Implementation
        public void Fail(int id) {
            receive("Fail", id);
        }

        @Implementation
        public void Response(byte[] bytes, int id) {
            receive("Response", bytes, id);
        }
    }

    @Implements(FBNAndroidBilling.class)
    public static class ShadowFBNAndroidBilling {
        @Implementation
        public static void cppInitializedCallback(Boolean status) {
            receive("cppInitializedCallback", status);
        }

        @Implementation
        public static void cppPurchaseCallback(IabResult result, Purchase purchase) {
            receive("cppPurchaseCallback", result, purchase);
        }

        @Implementation
        public static void cppConsumeCallback(IabResult result, Purchase purchase) {
            receive("cppConsumeCallback", result, purchase);
        }

        @Implementation
        public static void cppRequestDetailsCallback(SkuDetails[] skuDetails) {
            receive("cppRequestDetailsCallback", (Object) skuDetails);
        }

        @Implementation
        public static void cppRequestRestoreCallback(Purchase[] purchases) {
            receive("cppRequestRestoreCallback", (Object) purchases);
        }
    }
}
