package com.galreto.engine;

import android.app.Activity;
import android.util.Log;

/**
 * Activity-wide helpers the Java side and the engine share.
 */
public class FbnHelper {
    private static final String TAG = "five-bn: FbnHelper";
    private static Activity mActivity;

    public static void init(Activity activity) {
        mActivity = activity;
        Log.d(TAG, "init: resources at " + getResourcesLocationDir());
    }

    public static boolean checkClassExistence(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The APK the engine's resource names start with.
     */
    public static String getResourcesLocationDir() {
        return mActivity.getPackageResourcePath();
    }
}
