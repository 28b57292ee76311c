/*
 * Stand-in for the device's launcher: starts MainActivity in Robolectric with the device's
 * shared storage and prints what the start logged. Run by the README's start command, not among
 * the tests.
 */
package host;

import com.galreto.ll7.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        Device.sharedStorage();
        Robolectric.buildActivity(MainActivity.class).setup();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
    }
}
