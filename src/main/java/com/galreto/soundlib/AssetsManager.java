/*
 * Resolves sound files to AssetFileDescriptors from one of two sources chosen at Init: the main
 * APK expansion zip when the store type is OBB_ZIP, or the app's AssetManager for any other type.
 * Init must run before getAsfdByName, which reads the static fields Init sets. mountObb separately
 * asks the system StorageManager to mount the main .obb file and records success in mountedObb
 * through an asynchronous callback.
 */
package com.galreto.soundlib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;

public class AssetsManager {
    public static final String LOG_TAG_ = "five-bn:AssetsManager";
    public static int _obbVersion;
    private static AssetManager _am;
    private static ZipResourceFile _expansionFile;
    public static StoreType _storeType;

    public static boolean mountedObb;

    /**
     * A failed zip open is only printed, so on a first call _expansionFile stays unset and later
     * OBB_ZIP lookups cannot succeed.
     */
    public static void Init(Context context, StoreType storeType, int obbVersion) {
        _obbVersion = obbVersion;
        _storeType = storeType;
        if (_storeType == StoreType.OBB_ZIP) {
            try {
                _expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, _obbVersion, 0);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } else {
            _am = context.getAssets();
        }
    }

    /**
     * Any failure, including a name that is not found, is printed and yields null, so callers must
     * check the result.
     */
    public static AssetFileDescriptor getAsfdByName(String name) {
        AssetFileDescriptor fd = null;
        try {
            if (_storeType == StoreType.OBB_ZIP) {
                fd = _expansionFile.getAssetFileDescriptor(name);
            } else {
                fd = _am.openFd(name);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return fd;
    }

    public static void mountObb(Context ctx, int obbVersion) {

        // For obbVersion 10001 and package com.x this gives <external
        // storage>/Android/obb/com.x/main.10001.com.x.obb.
        String rawPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/obb/" + ctx.getPackageName() + "/main."+ obbVersion +"."+ ctx.getPackageName() + ".obb";
        StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
        Log.d(LOG_TAG_, "mountObb rawPath: " + rawPath);

        if (null != sm) {
            // The mount uses a null key and reports later, so mountedObb stays false until the
            // MOUNTED state arrives; other states are only logged.
            sm.mountObb(rawPath, null, new OnObbStateChangeListener() {

                @Override
                public void onObbStateChange(String path, int state) {
                    super.onObbStateChange(path, state);
                    Log.d(LOG_TAG_, "mountObb onObbStateChange state: " + state);
                    switch (state) {
                        case OnObbStateChangeListener.MOUNTED:
                            Log.d(LOG_TAG_, "mountObb onObbStateChange - OBB_ZIP mount: successfully mounted");
                            mountedObb = true;
                            break;
                    }
                }
            });
        }
    }
}
