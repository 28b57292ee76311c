/*
 * Stand-in for the device's part that Robolectric leaves out: shared storage. The app's OBB
 * folder is <shared storage>/Android/obb/<package>, as on a device, so the path AssetsManager
 * builds from the storage root and the folder getObbDir() gives are the same.
 */
package host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

public class Device {
    /** Mounts shared storage and returns the app's OBB folder, created and empty. */
    public static File sharedStorage() {
        File root = ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        File obb = RuntimeEnvironment.getApplication().getObbDir();
        obb.mkdirs();
        for (File f : obb.listFiles()) f.delete();
        return obb;
    }
}
