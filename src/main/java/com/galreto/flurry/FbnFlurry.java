/*
 * Wraps the Flurry analytics agent behind static calls: Init stores the activity and builds the
 * agent when given a non-empty key, and Start then turns on event logging. LogEvent and
 * LogEventParams send nothing until Start has set the shared isRun flag, and Init clears that flag
 * again, so the calls must come as Init, then Start. The user id calls reach the agent directly,
 * without that check.
 */
package com.galreto.flurry;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;

public class FbnFlurry {

    private static final String TAG = "five-bn: FbnFlurry";
    private static Activity appActivity = null;
    private static FlurryAgentListener listener;
    private static boolean isRun = false;

    /**
     * Reads a string from the activity's private preferences, defaulting to empty; it relies on
     * Init having set appActivity.
     */
    private static String GetApiKeyFromPreferences(String key) {
        return appActivity.getPreferences(Context.MODE_PRIVATE).getString(key, "");
    }

    public static native String GetApiKeyName();

    public static void Init(Activity activity, String api_key) {
        FbnFlurry.appActivity = activity;
        isRun = false;

        listener = new FlurryAgentListener() {
            @Override
            public void onSessionStarted() {
                Log.d(TAG, "FlurryAgent Session started");
            }
        };

        // An empty key skips building the agent; a builder exception is logged and Init still
        // returns normally.
        if(!api_key.isEmpty()) {
            try {
                FlurryAgent.Builder builder = new FlurryAgent.Builder()
                        .withIncludeBackgroundSessionsInMetrics(true)
                        .withLogEnabled(false)
                        .withListener(listener);
                builder.build(FbnFlurry.appActivity, api_key);
            }  catch (Exception e) {
                Log.e(TAG, "FlurryAgent.Builder exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public static void LogEvent(String eventName) {
        if(isRun)
            FlurryAgent.logEvent(eventName);
    }

    // params is a "key|value|key|value" list; a trailing key without a value is dropped
    public static void LogEventParams(String eventName, String params) {
        if(isRun) {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            // Entries are taken two at a time: "a|1|b" splits into three, puts a=1 and drops b; a
            // repeated key keeps its last value, and an empty string logs the event with an empty
            // map.
            String[] separated = params.split("\\|");
            for (int i = 0; i < separated.length; i++)
                if ((i+1) < separated.length) hashMap.put(separated[i], separated[++i]);
            FlurryAgent.logEvent(eventName, hashMap);
        }
    }

    private static void SaveApiKeyToPreferences(String key, String value) {
        appActivity.getPreferences(Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void SetUserId(String name) {
        FlurryAgent.setUserId(name);
    }

    public static void Start(String api_key, String is_test) {
        isRun = true;
    }

    public static void setUserID(String name) {
        FlurryAgent.setUserId(name);
    }
}
