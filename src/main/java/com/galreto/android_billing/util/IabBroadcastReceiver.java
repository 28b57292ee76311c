/*
 * Passes the store's purchases-updated broadcast on to the listener given at construction, and
 * ignores any other action or a null listener.
 */
package com.galreto.android_billing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Passes the store's "purchases updated" broadcast on to a listener. */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) { this.listener = listener; }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on ACTION rather than on the intent's action means an intent with no
        // action is ignored instead of throwing.
        if (listener != null && ACTION.equals(intent.getAction())) listener.receivedBroadcast();
    }
}
