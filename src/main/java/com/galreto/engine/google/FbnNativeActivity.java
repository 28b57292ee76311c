package com.galreto.engine.google;

import android.app.NativeActivity;

/**
 * Base of the game's activity: NativeActivity loads the engine named by the manifest's
 * android.app.lib_name.
 */
public class FbnNativeActivity extends NativeActivity {
    public static FbnNativeActivity mActivity;
}
