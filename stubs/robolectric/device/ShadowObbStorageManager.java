/*
 * Stand-in for the device's storage daemon (vold), which Robolectric leaves out: StorageManager
 * mounts an OBB file that exists, reporting MOUNTED, and reports ERROR_COULD_NOT_MOUNT for one
 * that does not. As on a device the answer comes later, on the main thread, to the listener the
 * app gave (StorageManager's delegate posts it there). Registered through shadows= in
 * robolectric.properties.
 */
package device;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;

@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager {
    @Implementation
    protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener) {
        boolean found = new File(rawPath).isFile();
        int state = found ? OnObbStateChangeListener.MOUNTED : OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT;
        new Handler(Looper.getMainLooper()).post(() -> listener.onObbStateChange(rawPath, state));
        return found;
    }
}
