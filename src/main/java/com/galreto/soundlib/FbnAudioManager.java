/*
 * Plays sounds on a fixed set of MAX_CHANELS FbnMediaPlayer channels, reading files from the main
 * APK expansion zip or from the APK's fbndata asset folder. The constructor opens the expansion
 * zip if it can, installs one SoundPool as a static field shared by all FbnMediaPlayer instances
 * and builds one player per channel. currentChannel is shared state: AudioSetInt with type 4
 * selects it, and every play, pause, resume, stop, get and set call acts on that player alone.
 * AudioChek separately tests whether a file can be opened and played with a throwaway MediaPlayer.
 */
package com.galreto.soundlib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;

public class FbnAudioManager {
	private FbnMediaPlayer[] fbnPlayers;
	private ZipResourceFile expansionFile;
	private boolean showLog;
	static int MAX_CHANELS = 20;
	static final int FROM_OBB = 1;
	static final int FROM_APK = 2;
	static final int DEFAULT_SOURCE = 0;

	private Context _context;
	int currentChannel;

	/**
	 * Uses logging on and a buffer size of 50000.
	 */
	public FbnAudioManager(Context ctx, int configVersion) {
		this(ctx, configVersion, true, 50000);
	}

	/**
	 * If the expansion zip cannot be opened, expansionFile stays null and default-source plays
	 * fall back to APK assets. Building a second manager replaces the shared SoundPool.
	 */
	public FbnAudioManager(Context ctx, int configVersion, boolean showLog,
			int bufferSize) {
		this.showLog = showLog;
		this.currentChannel = 0;
		expansionFile = null;
		try {
			expansionFile = APKExpansionSupport.getAPKExpansionZipFile(ctx,
					configVersion, 0);
		} catch (Exception e1) {
			Log.i("androidsoundlib", "Mount obb file error!");
			e1.printStackTrace();
		}
		if (expansionFile == null)
			Log.i("androidsoundlib", "OBB file can't find. expansionFile=null");

		Log.i("androidsoundlib", "FbnAudioManger FbnAudioManager("
				+ ctx.getPackageName() + ", " + configVersion + ", " + showLog
				+ ")");
		_context = ctx;

		FbnMediaPlayer.sp = new SoundPool(MAX_CHANELS, AudioManager.STREAM_MUSIC,
				0);
		fbnPlayers = new FbnMediaPlayer[MAX_CHANELS];

		for (int current = 0; current < MAX_CHANELS; current++) {
			fbnPlayers[current] = new FbnMediaPlayer(this.showLog, bufferSize,
					current);
		}
	}

	/**
	 * The listener goes into a static field, so it applies to every FbnMediaPlayer, and a later
	 * call replaces it.
	 */
	public void AudioSetOnStartedPlayback(OnStartedPlayback listener) {
		FbnMediaPlayer.startedPlayback = listener;
	}

	public void AudioSetOnStopedPlayback(OnStopedPlayback listener) {
		FbnMediaPlayer.stopedPlayback = listener;
	}

	/**
	 * Type 0 is volume, 1 status, 2 position, 5 channel count, 8 duration, 10 player type;
	 * unknown types return -1.
	 */
	public int AudioGetInt(int type) {
		// Every type except 5 reads from the player at currentChannel; type 5 returns the channel
		// count regardless of channel.
		switch (type) {
		case 10:
			return fbnPlayers[currentChannel].GetTypePlayer();
		case 0:
			return fbnPlayers[currentChannel].GetVolume();
		case 2:
			return fbnPlayers[currentChannel].GetPosition();
		case 8:
			return fbnPlayers[currentChannel].GetDuration();
		case 1:
			return fbnPlayers[currentChannel].GetStatus();
		case 5:
			return MAX_CHANELS;
		default:
			return -1;
		}
	}

	/**
	 * Type 0 sets volume and 2 position on the current player; type 4 switches the channel, so
	 * with MAX_CHANELS at 20 a value of 20 or -1 is ignored and currentChannel keeps its value;
	 * other types do nothing.
	 */
	public void AudioSetInt(int type, int value) {
		switch (type) {
		case 0:
			fbnPlayers[currentChannel].SetVolume(value);
			break;
		case 2:
			fbnPlayers[currentChannel].SetPosition(value);
			break;
		case 4:
			if (value < MAX_CHANELS && value >= 0)
				currentChannel = value;
			break;
		default:
			break;
		}
	}

	/**
	 * Returns 0 once the current player has been handed the descriptor and -1 if any step throws;
	 * FROM_OBB with no opened zip throws and so returns -1. An unknown source leaves afd null and
	 * still passes it to Play.
	 */
	public int AudioPlay(String musicName, boolean loop, int type, int source) {
		try {
			AssetFileDescriptor afd = null;
			switch (source) {
			case DEFAULT_SOURCE:
				if (expansionFile != null)
					afd = expansionFile.getAssetFileDescriptor(musicName);
				else {
					afd = _context.getAssets().openFd("fbndata/" + musicName);
				}
				break;
			case FROM_OBB:
				afd = expansionFile.getAssetFileDescriptor(musicName);
				Log.i("androidsoundlib", "AudioPlay from OBB: " + musicName);
				break;
			case FROM_APK:
				Log.i("androidsoundlib", "AudioPlay from APK: " + musicName);
				afd = _context.getAssets().openFd("fbndata/" + musicName);
				break;
			default:
				break;
			}

			this.fbnPlayers[currentChannel].Play(afd, loop, type);
			return 0;
		} catch (Exception e) {
			Log.i("androidsoundlib", "AudioPlay is failed!");
			e.printStackTrace();
			return -1;
		}
	}

	public void AudioPause() {
		fbnPlayers[currentChannel].Pause();
	}

	public void AudioResume() {
		fbnPlayers[currentChannel].Resume();
	}

	public void AudioStop() {
		fbnPlayers[currentChannel].Stop();
	}

	/**
	 * Names are opened as given, without the fbndata/ prefix AudioPlay adds, and FROM_APK reads
	 * through ctx rather than the stored context. An open failure or an unknown source, which
	 * leaves afd null, returns false before any MediaPlayer is made.
	 */
	public boolean AudioChek(Context ctx, String musicName, int source) {
		Log.i("androidsoundlib", "AudioChek start");
		AssetFileDescriptor afd = null;
		try {
			switch (source) {
			case DEFAULT_SOURCE:
				if (expansionFile != null)
					afd = expansionFile.getAssetFileDescriptor(musicName);
				else {
					afd = _context.getAssets().openFd(musicName);
				}
				break;
			case FROM_OBB:
				afd = expansionFile.getAssetFileDescriptor(musicName);
				break;
			case FROM_APK:
				afd = ctx.getAssets().openFd(musicName);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Log.i("androidsoundlib", "AudioChek Error open file!");
			e.printStackTrace();
			return false;
		}

		if (afd == null) {
			Log.i("AudioCheck", "Not find  test audio file!");
			return false;
		}

		MediaPlayer m = new MediaPlayer();
		try {
			Log.i("androidsoundlib", "AudioChek Create mediaplayer");

			// подготавливаем медиаплеер к воспроизведению файла
			try {
				m.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
						afd.getLength());
			} catch (IllegalArgumentException e1) {
				Log.i("androidsoundlib", "AudioChek Can't decode audio file!");
				e1.printStackTrace();
				return false;
			} catch (IllegalStateException e1) {
				Log.i("androidsoundlib", "AudioChek Can't decode audio file!");
				e1.printStackTrace();
				return false;
			} catch (IOException e1) {
				Log.i("androidsoundlib", "AudioChek Can't decode audio file!");
				e1.printStackTrace();
				return false;
			}

			// воспроизводим тестовый звук
			try {
				// Preparing, starting and stopping at once proves the file decodes and plays
				// without leaving it running; any failure here returns false.
				m.prepare();
				m.start();
				m.stop();
			} catch (IllegalStateException e) {
				Log.i("androidsoundlib", "AudioChek Can't play audio file!");
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				Log.i("androidsoundlib", "AudioChek Can't play audio file!");
				e.printStackTrace();
				return false;
			}

			return true;
		} finally {
			// The player and the file are let go on every path, failed or not.
			m.release();
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
