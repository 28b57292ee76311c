/*
 * Starts MainActivity with or without a version 7 main OBB, then calls fbnAndroidSounds' statics
 * as the engine does. It checks fbnAudioGetInt values and the start and stop callbacks, which
 * append to events. setUp makes the media player's length of each sound come from its WAV header,
 * so that short.wav plays for 125 ms and long.wav for 2500 ms. The third argument of fbnAudioPlay
 * chooses the player, and the fourth chooses where the sound is read from.
 */
package com.galreto.soundlib;

import static com.galreto.soundlib.fbnAndroidSounds.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galreto.engine.FbnHelper;
import com.galreto.ll7.MainActivity;

import device.ShadowLoadingSoundPool;
import host.Device;
import host.ObbFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The sound library as the engine calls it, after the app start, on the device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FbnAndroidSoundsTest {
	/**
	 * Filled only by the callbacks that start() installs, one line per start or stop with channel,
	 * type and, for a start, length.
	 */
	private final List<String> events = new ArrayList<>();
	private File obb;

	/**
	 * The device's decoder reads the WAV header: 8 kHz 8-bit mono is 8 bytes a millisecond. Its
	 * stream stays open, as closing it would close the app's descriptor.
	 */
	@Before
	public void setUp() {
		obb = Device.sharedStorage();
		// Each file descriptor becomes a data source named after its length in ms.
		DataSource.setFileDescriptorTransform((fd, off) -> {
			ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			try {
				new FileInputStream(fd).getChannel().read(b, off);
			} catch (IOException e) {
				// An unreadable descriptor gets a name with no MediaInfo registered.
				return "unreadable";
			}
			// Offset 40 of a 44-byte header is the data size. For example, 1000 bytes / 8 gives
			// "125", and 20000 bytes gives "2500".
			return "" + b.getInt(40) / 8;
		});
		// Only these two lengths have MediaInfo, with no preparation delay.
		for (int ms : new int[] {125, 2500})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("" + ms), new MediaInfo(ms, 0));
	}

	/** fbnAndroidSounds inits only once a sandbox; this forgets that init. */
	private static void reset() throws Exception {
		ReflectionHelpers.setField(ReflectionHelpers.getStaticField(fbnAndroidSounds.class, "Instanse"), "fam", null);
	}

	/** Starts the app; the OBB, version 7, holds long.wav and sfx/short.wav. */
	private void start(boolean withObb) throws Exception {
		if (withObb) {
			// Read from the test assets on disk: long.wav sits at the zip's root and short.wav
			// under sfx/.
			File dir = new File("src/test/assets/fbndata");
			ObbFile.write(obb, 7, Map.of("long.wav", Files.readAllBytes(new File(dir, "long.wav").toPath()),
					"sfx/short.wav", Files.readAllBytes(new File(dir, "short.wav").toPath())));
		}
		// Cleared before the activity starts, so that its start initialises the library for this
		// sandbox.
		reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		// Set after setup, so these replace whatever the start installed.
		FbnMediaPlayer.startedPlayback = (ch, ms, type, off) -> events.add("started " + ch + " " + type + " " + ms);
		FbnMediaPlayer.stopedPlayback = (ch, type, off) -> events.add("stopped " + ch + " " + type);
	}

	private static void idle(long ms) {
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Joins the slots' values with spaces, for example got(1, 10, 8) gives "1 1 125".
	 */
	private static String got(int... types) {
		StringBuilder s = new StringBuilder();
		for (int t : types) s.append(s.length() > 0 ? " " : "").append(fbnAudioGetInt(t));
		return s.toString();
	}

	@Test
	public void shortSoundPlaysThroughSoundPoolAndLongOneThroughMediaPlayer() throws Exception {
		start(false);
		// Play answers 0, and slot 1 reads 4 until the looper runs the load. After idle(0) it
		// reads 1, and after the 125 ms it reads 0 again.
		assertEquals(0, fbnAudioPlay("short.wav", false, 0, 0));
		assertEquals(4, fbnAudioGetInt(1));
		idle(0);
		assertEquals("1 1 125", got(1, 10, 8));
		idle(125);
		assertEquals(0, fbnAudioGetInt(1));
		fbnAudioPlay("long.wav", false, 0, 0);
		idle(0);
		assertEquals("1 2 2500", got(1, 10, 8));
		idle(2500);
		assertEquals(0, fbnAudioGetInt(1));
		assertEquals(List.of("started 0 1 125", "stopped 0 1", "started 0 2 2500", "stopped 0 2"), events);
	}

	@Test
	public void typeArgumentForcesThePlayer() throws Exception {
		start(false);
		// Type 2 sends the short sound through the MediaPlayer and type 1 sends the long one
		// through the SoundPool, as slot 10 shows.
		fbnAudioPlay("short.wav", false, 2, 0);
		idle(0);
		assertEquals("1 2 125", got(1, 10, 8));
		fbnAudioPlay("long.wav", false, 1, 0);
		idle(0);
		assertEquals("1 1 2500", got(1, 10, 8));
	}

	@Test
	public void obbSoundsPlayByDefaultAndApkOnesOnAsk() throws Exception {
		start(true);
		// With an OBB, source 0 finds sfx/short.wav in it. Source 2 reaches the APK's short.wav,
		// which the OBB holds only under sfx/.
		fbnAudioPlay("sfx/short.wav", false, 0, 0);
		idle(0);
		assertEquals("1 1 125", got(1, 10, 8));
		fbnAudioPlay("long.wav", false, 0, 1);
		idle(0);
		assertEquals("1 2 2500", got(1, 10, 8));
		fbnAudioPlay("short.wav", false, 0, 2);
		idle(0);
		assertEquals("1 1 125", got(1, 10, 8));
		// The default source is the OBB alone once there is one.
		assertEquals(-1, fbnAudioPlay("short.wav", false, 0, 0));
	}

	@Test
	public void pauseResumeAndStopSetTheStatusAndALoopKeepsPlaying() throws Exception {
		start(false);
		for (String name : new String[] {"short.wav", "long.wav"}) {
			// Looping keeps slot 2 counting past the sound's length, to 2600. The 100 ms of pause
			// are not counted, so it reads 2700 after resume, and stop gives "0 0". Each sound
			// starts and stops only once in events, whatever the number of loops.
			fbnAudioPlay(name, true, 0, 0);
			idle(2600);
			assertEquals("1 2600", got(1, 2));
			fbnAudioPause();
			idle(100);
			assertEquals(2, fbnAudioGetInt(1));
			fbnAudioResume();
			idle(100);
			assertEquals("1 2700", got(1, 2));
			fbnAudioStop();
			assertEquals("0 0", got(1, 2));
		}
		assertEquals(List.of("started 0 1 125", "stopped 0 1", "started 0 2 2500", "stopped 0 2"), events);
	}

	@Test
	public void soundPoolChannelsEachStartTheirOwnLoadAndStream() throws Exception {
		start(false);
		fbnAudioPlay("short.wav", true, 0, 0);
		// Selects channel 1, so the second play loads its own sample and starts a second stream.
		fbnAudioSetInt(4, 1);
		fbnAudioPlay("short.wav", true, 0, 0);
		idle(0);
		assertEquals(List.of("started 0 1 125", "started 1 1 125"), events);
		// Pause with channel 1 selected pauses only its stream. After resume, with channel 0
		// selected, stop stops only the first stream.
		Map<Integer, String> streams = Shadow.<ShadowLoadingSoundPool>extract(FbnMediaPlayer.sp).streams;
		fbnAudioPause();
		assertEquals("[playing, paused]", streams.values().toString());
		fbnAudioResume();
		fbnAudioSetInt(4, 0);
		fbnAudioStop();
		assertEquals("[stopped, playing]", streams.values().toString());
	}

	@Test
	public void stopCancelsASoundStillPreparing() throws Exception {
		start(false);
		for (String name : new String[] {"short.wav", "long.wav"}) {
			// Stop before the looper runs: nothing starts even after 3000 ms, and no event is
			// recorded.
			fbnAudioPlay(name, false, 0, 0);
			fbnAudioStop();
			idle(3000);
			assertEquals(0, fbnAudioGetInt(1));
		}
		assertEquals(List.of(), events);
	}

	@Test
	public void setIntActsOnTheSelectedChannel() throws Exception {
		// Before any start, slot 1 reads -1.
		reset();
		assertEquals(-1, fbnAudioGetInt(1));
		start(false);
		assertEquals("20 -1 -1", got(5, 7, 10));
		// 40 is kept; 101 and -1 leave channel 0's slot 0 at 40, as the last check shows.
		fbnAudioSetInt(0, 40);
		fbnAudioSetInt(0, 101);
		fbnAudioSetInt(0, -1);
		// 20 and -1 leave channel 3 selected, as the one started event on channel 3 shows.
		fbnAudioSetInt(4, 3);
		fbnAudioSetInt(4, 20);
		fbnAudioSetInt(4, -1);
		fbnAudioPlay("long.wav", false, 0, 0);
		idle(0);
		// Channel 3 reads its own slot 0 as 100, while channel 0 keeps 40.
		assertEquals("1 100", got(1, 0));
		fbnAudioSetInt(4, 0);
		assertEquals("0 40", got(1, 0));
		assertEquals(List.of("started 3 2 2500"), events);
	}

	@Test
	public void positionSeeksTheMediaPlayerAlsoWhenPaused() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Records each ShadowMediaPlayer created; the last one is the long sound's.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		start(false);
		fbnAudioPlay("long.wav", false, 0, 0);
		idle(100);
		// A seek to 2000 then 100 ms gives 2100 on both the library and the player. A seek to 1000
		// while paused is applied too, giving 1100 after resume.
		fbnAudioSetInt(2, 2000);
		idle(100);
		ShadowMediaPlayer player = players.get(players.size() - 1);
		assertEquals("2100 2100", got(2) + " " + player.getCurrentPositionRaw());
		fbnAudioPause();
		fbnAudioSetInt(2, 1000);
		fbnAudioResume();
		idle(100);
		assertEquals("1100 1100", got(2) + " " + player.getCurrentPositionRaw());
	}

	@Test
	public void checkDecoderIsTrueOnlyForASoundThatPlays() throws Exception {
		start(true);
		// True for sfx/short.wav from the OBB with source 0 and for an APK asset with source 2.
		// False for a missing asset, for a name the OBB lacks, and for null.
		assertTrue(fbnAudioCheckDecoder("sfx/short.wav", 0));
		assertTrue(fbnAudioCheckDecoder("fbndata/long.wav", 2));
		assertFalse(fbnAudioCheckDecoder("fbndata/none.wav", 2));
		assertFalse(fbnAudioCheckDecoder("none.wav", 1));
		assertFalse(fbnAudioCheckDecoder(null, 0));
	}

	@Test
	public void fileNamesAreCutToTheSoundsName() throws Exception {
		start(true);
		String apk = FbnHelper.getResourcesLocationDir();
		assertTrue(fbnAudioCheckDecoder(apk + "/assets/fbndata/short.wav", 2));
		assertTrue(fbnAudioCheckDecoder(apk + "fbndata/short.wav", 2));
		assertTrue(fbnAudioCheckDecoder("x://fbndata/short.wav", 2));
		assertTrue(fbnAudioCheckDecoder(obb + "/main.7.com.galreto.ll7.obb/sfx/short.wav", 1));
		assertEquals(0, fbnAudioPlay(apk + "/assets/short.wav", false, 0, 2));
	}
}
