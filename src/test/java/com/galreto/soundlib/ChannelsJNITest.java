/*
 * Drives ChannelsJNI's static calls as the engine would, on channels 1 and 2. The sounds come from
 * the test assets (store type 1) or from a main OBB zip (store type 2), and the tests check the
 * state codes, position, volume, looping and release that follow. setUp gives every data source a
 * length of 1000 ms and no preparation delay, sets the context, then calls Init and creates both
 * channels. Tests that read the OBB call start again with store type 2. Time moves only when the
 * main looper is idled.
 */
package com.galreto.soundlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import host.Device;
import host.ObbFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Map;

/** Sound channels as the engine drives them through ChannelsJNI, from the assets and the OBB zip. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsJNITest {
    /**
     * An asset in the test assets; obb() also writes it into the zip under this same name, so only
     * the store type decides where it is read from.
     */
    private static final String SHORT = "fbndata/short.wav";
    /** Every sound's length in ms, as the device's decoder reports it. */
    private static final int MS = 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    private File obbDir;

    @Before
    public void setUp() {
        obbDir = Device.sharedStorage();
        // MediaInfo(MS, 0): each data source lasts 1000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(MS, 0));
        ChannelsJNI.setContext(app);
        start(1, 0);
    }

    /**
     * Called again by tests to init with another store type or OBB version; channels 1 and 2 are
     * created anew after each Init.
     */
    private static void start(int storeType, int obbVersion) {
        ChannelsJNI.Init(storeType, obbVersion, true);
        ChannelsJNI.createChannel(1);
        ChannelsJNI.createChannel(2);
    }

    /**
     * Playback positions advance only as the main looper idles: advance(300) after Play gives
     * position 300.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Channel 1 initialised with the short sound and playing. */
    private static void play() {
        ChannelsJNI.InitChannel(1, SHORT, 1);
        ChannelsJNI.Play(1);
    }

    /** Writes the main OBB zip of the version, the short sound stored under its asset name. */
    private void obb(int version) throws Exception {
        ObbFile.write(obbDir, version, Map.of(SHORT, app.getAssets().open(SHORT).readAllBytes()));
    }

    @Test
    public void initFromAssets() {
        ChannelsJNI.InitChannel(1, SHORT, 1);
        assertEquals(1, ChannelsJNI.getState(1));
        assertEquals(MS, ChannelsJNI.getDuration(1), 0);
        // A name with no asset behind it leaves state 2; a later InitChannel with an existing
        // asset on the same channel brings it back to state 1.
        ChannelsJNI.InitChannel(2, "fbndata/none.wav", 2);
        assertEquals(2, ChannelsJNI.getState(2));
        ChannelsJNI.InitChannel(2, "fbndata/long.wav", 2);
        assertEquals(1, ChannelsJNI.getState(2));
        // Channel 9 was never created and reads state 0.
        assertEquals(0, ChannelsJNI.getState(9));
    }

    @Test
    public void initFromObbZip() throws Exception {
        // Writes main.3 with only the short sound. So under start(2, 3), long.wav gives state 2
        // although it is an asset, which shows that store type 2 reads from the zip.
        obb(3);
        start(2, 3);
        ChannelsJNI.InitChannel(1, SHORT, 1);
        assertEquals(1, ChannelsJNI.getState(1));
        assertEquals(MS, ChannelsJNI.getDuration(1), 0);
        ChannelsJNI.InitChannel(2, "fbndata/long.wav", 1);
        assertEquals(2, ChannelsJNI.getState(2));
        // Version 4 names a file that was never written, so even the short sound gives state 2.
        start(2, 4); // no such OBB file
        ChannelsJNI.InitChannel(1, SHORT, 1);
        assertEquals(2, ChannelsJNI.getState(1));
    }

    @Test
    public void playPauseStop() {
        play();
        assertEquals(4, ChannelsJNI.getState(1));
        advance(300);
        assertEquals(300, ChannelsJNI.getPosition(1), 0);
        // While paused, 200 ms of idling leave the position at 300; Play then resumes with state
        // 4.
        ChannelsJNI.Pause(1);
        advance(200);
        assertEquals(3, ChannelsJNI.getState(1));
        assertEquals(300, ChannelsJNI.getPosition(1), 0);
        ChannelsJNI.Play(1);
        assertEquals(4, ChannelsJNI.getState(1));
        // Play after Stop does not start again: the state is 5 and the position 0.
        ChannelsJNI.Stop(1);
        ChannelsJNI.Play(1);
        assertEquals(5, ChannelsJNI.getState(1));
        assertEquals(0, ChannelsJNI.getPosition(1), 0);
    }

    @Test
    public void volumeOnlyWhilePlayingAndClamped() {
        ChannelsJNI.InitChannel(1, SHORT, 1);
        // Volume set before Play is dropped and reads 1. Once playing it is clamped to 0..1: 1.5
        // gives 1 and -0.2 gives 0.
        ChannelsJNI.setVolume(1, 0.5f);
        assertEquals(1, ChannelsJNI.getVolume(1), 0);
        ChannelsJNI.Play(1);
        ChannelsJNI.setVolume(1, 1.5f);
        assertEquals(1, ChannelsJNI.getVolume(1), 0);
        ChannelsJNI.setVolume(1, -0.2f);
        assertEquals(0, ChannelsJNI.getVolume(1), 0);
        ChannelsJNI.setVolume(1, 0.5f);
        assertEquals(0.5f, ChannelsJNI.getVolume(1), 0);
    }

    @Test
    public void loopOnlyWhilePlaying() {
        ChannelsJNI.InitChannel(1, SHORT, 1);
        // setLoop before Play is dropped. After 2000 ms, twice the sound's length, channel 1 has
        // ended in state 2, while channel 2, set to loop after Play, still reads 4.
        ChannelsJNI.setLoop(1, true);
        play();
        ChannelsJNI.InitChannel(2, SHORT, 1);
        ChannelsJNI.Play(2);
        ChannelsJNI.setLoop(2, true);
        advance(2 * MS);
        assertEquals(2, ChannelsJNI.getState(1));
        assertEquals(4, ChannelsJNI.getState(2));
    }

    @Test
    public void updateReleasesStoppedAfter61stAndErroredAtOnce() {
        play();
        ChannelsJNI.Stop(1);
        // Sixty Updates after Stop keep the channel; the 61st releases it.
        for (int i = 0; i < 60; i++) ChannelsJNI.Update(1);
        assertFalse(ChannelsJNI.isDone(1));
        ChannelsJNI.Update(1);
        assertTrue(ChannelsJNI.isDone(1));
        // A null MediaInfo makes the decoder refuse the sound: InitChannel leaves state 0, and a
        // single Update releases the channel.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null); // the decoder refuses the sound
        ChannelsJNI.InitChannel(2, SHORT, 1);
        assertEquals(0, ChannelsJNI.getState(2));
        ChannelsJNI.Update(2);
        assertTrue(ChannelsJNI.isDone(2));
    }

    @Test
    public void completedSoundIsReleasedThenCallbackRuns() {
        boolean[] doneInCallback = {false};
        // The private static _channelsMap is read by reflection to put a callback on channel 1's
        // fbnPlayer. The callback records isDone at the moment it runs, so true shows that the
        // release comes before the callback.
        Map<Integer, fbnPlayer> channels = ReflectionHelpers.getStaticField(ChannelsJNI.class, "_channelsMap");
        channels.get(1).SetCallbacks(() -> doneInCallback[0] = ChannelsJNI.isDone(1));
        play();
        advance(MS);
        assertTrue(doneInCallback[0]);
    }

    @Test
    public void releaseResetsForReuse() {
        play();
        ChannelsJNI.setVolume(1, 0.5f);
        ChannelsJNI.setLoop(1, true);
        // Release puts volume back to 1 and duration to 0. The same channel can then be
        // initialised and played again, and looping set after Play keeps it in state 4 past 2000
        // ms.
        ChannelsJNI.Release(1);
        assertTrue(ChannelsJNI.isDone(1));
        assertEquals(1, ChannelsJNI.getVolume(1), 0);
        assertEquals(0, ChannelsJNI.getDuration(1), 0);
        play();
        ChannelsJNI.setLoop(1, true);
        advance(2 * MS);
        assertEquals(4, ChannelsJNI.getState(1));
    }

    @Test
    public void mountObb() throws Exception {
        // Clears the static flag first so that the result reflects this test alone. With no file,
        // idling leaves the flag false. With the file, the flag turns true only after the main
        // looper runs, so the mount completes on that looper.
        AssetsManager.mountedObb = false;
        AssetsManager.mountObb(app, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AssetsManager.mountedObb);
        obb(5);
        AssetsManager.mountObb(app, 5);
        assertFalse(AssetsManager.mountedObb);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AssetsManager.mountedObb);
    }
}
