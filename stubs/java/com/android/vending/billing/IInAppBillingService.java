// Stand-in for Google Play's in-app billing AIDL interface (com.android.vending.billing.IInAppBillingService,
// API v3), cut down to the five calls IabHelper makes; Stub only supports in-process (local) binders.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract static class Stub extends Binder implements IInAppBillingService {
        public Stub() { attachInterface(this, DESCRIPTOR); }

        @Override
        public IBinder asBinder() { return this; }

        /**
         * The AIDL-generated Stub wraps a binder from another process in a Proxy. Here any binder
         * with no local interface under this descriptor gives null.
         */
        public static IInAppBillingService asInterface(IBinder b) {
            IInterface i = b == null ? null : b.queryLocalInterface(DESCRIPTOR);
            return i instanceof IInAppBillingService ? (IInAppBillingService) i : null;
        }
    }
}
