package com.galreto.engine.google;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.FirebaseApp;

public class FbnFirebase {
    private static final String TAG = "five-bn: FbnFirebase";

    /**
     * The options come from the app's google_app_id, google_api_key and project_id strings.
     */
    public static void Init(Activity activity) {
        FirebaseApp app = FirebaseApp.initializeApp(activity);
        if (app == null) Log.e(TAG, "Firebase options are missing");
        else Log.d(TAG, "Firebase initialized: " + app.getOptions().getProjectId());
    }
}
