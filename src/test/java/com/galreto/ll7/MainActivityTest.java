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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private File obbDir;

    @Before
    public void setUp() throws Exception {
        obbDir = Device.sharedStorage();
        // The sound library is made once per process; each start here makes it anew.
        Field instance = fbnAndroidSounds.class.getDeclaredField("Instanse");
        instance.setAccessible(true);
        Field fam = fbnAndroidSounds.class.getDeclaredField("fam");
        fam.setAccessible(true);
        fam.set(instance.get(null), null);
    }

    private boolean logged(String msg) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(msg));
    }

    @Test
    public void startInitialisesEveryPartWithTheFallbackVersion() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(logged("init: resources at "));
        assertTrue(logged("Firebase initialized: ll7"));
        assertTrue(logged("FbnAudioManager(com.galreto.ll7, 10001, true)"));
        assertEquals(-1, fbnAndroidSounds.fbnAudioPlay("sfx/a.wav", false, 0, 0));
    }

    @Test
    public void startReadsTheVersionAndSoundsOfTheObbFile() throws Exception {
        byte[] sound = new byte[64];
        ZipEntry entry = new ZipEntry("sfx/a.wav");
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(sound.length);
        CRC32 crc = new CRC32();
        crc.update(sound);
        entry.setCrc(crc.getValue());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(obbDir, "main.42.com.galreto.ll7.obb")))) {
            zip.putNextEntry(entry);
            zip.write(sound);
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(logged("FbnAudioManager(com.galreto.ll7, 42, true)"));
        assertEquals(0, fbnAndroidSounds.fbnAudioPlay("sfx/a.wav", false, 0, 0));
    }
}
