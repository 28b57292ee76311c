/*
 * Starts MainActivity under Robolectric, once beside an empty patch OBB and once beside a main OBB
 * of version 42, and checks the start through the messages it logs, including the version handed
 * to the audio manager. It also checks whether fbnAudioPlay then finds a sound. setUp clears the
 * field fam of fbnAndroidSounds' static Instanse before each test, so that the start initialises
 * the library again.
 */
package com.galreto.ll7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galreto.soundlib.fbnAndroidSounds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import host.Device;
import host.ObbFile;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private File obbDir;

    @Before
    public void setUp() throws Exception {
        obbDir = Device.sharedStorage();
        // The sound library is made once per process; each start here makes it anew.
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(fbnAndroidSounds.class, "Instanse"), "fam", null);
    }

    private boolean logged(String msg) {
        // Matches by substring against every log entry of the test, so a message logged at any
        // point during the start counts.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(msg));
    }

    @Test
    public void startInitialisesEveryPartWithTheFallbackVersionBesideAPatchFile() throws Exception {
        // An empty patch file alone gives no main OBB to read: the log shows 10001 as the version,
        // and play answers -1 for sfx/a.wav.
        new File(obbDir, "patch.43.com.galreto.ll7.obb").createNewFile();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(logged("init: resources at "));
        assertTrue(logged("Firebase initialized: ll7"));
        assertTrue(logged("FbnAudioManager(com.galreto.ll7, 10001, true)"));
        assertEquals(-1, fbnAndroidSounds.fbnAudioPlay("sfx/a.wav", false, 0, 0));
    }

    @Test
    public void startReadsTheVersionAndSoundsOfTheObbFile() throws Exception {
        // A main OBB of version 42 holds sfx/a.wav as 64 zero bytes; that version reaches the
        // audio manager, and play then answers 0.
        ObbFile.write(obbDir, 42, Map.of("sfx/a.wav", new byte[64]));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(logged("FbnAudioManager(com.galreto.ll7, 42, true)"));
        assertEquals(0, fbnAndroidSounds.fbnAudioPlay("sfx/a.wav", false, 0, 0));
    }
}
