package com.galreto.android_billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A catalogue entry as the store's getSkuDetails reports it (JSON). */
public class SkuDetails {
    private final String json;
    private final JSONObject o;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        o = new JSONObject(json);
    }

    public String getSku() { return o.optString("productId"); }

    @Override
    public String toString() { return "SkuDetails: " + json; }
}
