package com.galreto.android_billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it: built from its JSON purchase data once the store's signature over it has been checked. */
public class Purchase {
    private final String json;
    private final JSONObject o;

    public Purchase(String json) throws JSONException {
        this.json = json;
        o = new JSONObject(json);
    }

    public String getSku() { return o.optString("productId"); }
    String getToken() { return o.optString("purchaseToken"); }

    @Override
    public String toString() { return "Purchase: " + json; }
}
