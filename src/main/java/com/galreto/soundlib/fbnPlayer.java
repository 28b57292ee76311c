/*
 * Plays one sound file through a single MediaPlayer, fed from an asset file descriptor, and tracks
 * its lifecycle in _state, which most public methods check before acting. Init prepares the player
 * synchronously (EMPTY to INIT), then Play, Pause and Stop move it between INIT, PLAY, PAUSE and
 * STOP, and any failure inside their try blocks sets ERROR. The owner must call Update repeatedly:
 * it releases an ERROR player at once and a STOP player after a countdown of calls. Release
 * returns the object to EMPTY, which isDone reports. Natural completion releases immediately and
 * then notifies the callbacks.
 */
package com.galreto.soundlib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class fbnPlayer implements MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener {
    private final String LOG_TAG = fbnPlayer.class.getSimpleName();
    /**
     * The countdown is measured in Update calls, not in time.
     */
    private final int MAX_WAIT = 60;

    private Context _context;
    private StoreType _storeType;
    private int _obbVersion;
    private SoundType _soundType;
    private String _fileName;

    /**
     * This is created lazily by GetInstance and set to null by Release, so any call made after
     * Release builds a new, unconfigured player.
     */
    private MediaPlayer mediaPlayer;
    private AssetFileDescriptor _afd;

    private FbnPlayerState _state;
    private float _volume;
    private boolean _isLoop;
    private boolean _log;
    private float _duration;
    private int stopCounter;
    private fbnPlayerCallbacks _callbacks;

    public fbnPlayer(StoreType storeType, int obbVersion, Context context, boolean enableLog) {

        this._context = context;
        this._storeType = storeType;
        this._obbVersion = obbVersion;
        this._volume = 1.0f;
        this._log = enableLog;
        this._afd = null;
        this._state = FbnPlayerState.EMPTY;
        this._duration = 0;
        this.stopCounter = 0;
    }

    public MediaPlayer GetInstance() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        return mediaPlayer;
    }

    public FbnPlayerState GetState () {
        return _state;
    }

    public float GetDuration() {
        return  _duration ;
    }

    /**
     * The position comes from MediaPlayer in milliseconds, matching GetDuration. It is only read
     * in PLAY or PAUSE, and any exception from the player is swallowed and 0 is returned.
     */
    public float GetPosition() {
        if (_state != FbnPlayerState.PLAY && _state != FbnPlayerState.PAUSE) {
            return  0;
        }

        try {
            return  GetInstance().getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public float GetVolume() {
        return _volume;
    }

    /**
     * A call made outside PLAY is dropped entirely, so _volume keeps its old value. The value is
     * clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0, and the same level is applied to both
     * channels.
     */
    public void SetVolume(float volume) {
        if (_state != FbnPlayerState.PLAY) {
            return;
        }

        try {
            this._volume = volume;
            if (_volume > 1) _volume = 1;
            if (_volume < 0) _volume = 0;
            if (_log) Log.i(LOG_TAG, "Change volume=" + _volume + " file=" + _fileName);
            GetInstance().setVolume(_volume, _volume);
        } catch (Exception e) {
            _state = FbnPlayerState.ERROR;
            e.printStackTrace();
        }
    }

    public void SetCallbacks(fbnPlayerCallbacks callbacks){
        this._callbacks = callbacks;
    }

    /**
     * Init only runs from EMPTY, so a second call is ignored until Release. If the lookup finds no
     * descriptor, the state falls back to EMPTY and Init can be retried. Because prepare() is
     * synchronous, the duration is known before the method returns, and onPrepared only logs.
     */
    public void Init(String fileName, SoundType soundType) {
        if (_state != FbnPlayerState.EMPTY) {
            return;
        }
        if (_log) Log.i(LOG_TAG, "Init file=" + fileName);
        _state = FbnPlayerState.INIT;
        this._soundType = soundType;
        this._fileName = fileName;

        _afd = AssetsManager.getAsfdByName(fileName);

        if (_afd != null) {
            try {
                GetInstance().setDataSource(_afd.getFileDescriptor(), _afd.getStartOffset(), _afd.getLength());
                GetInstance().setAudioStreamType(AudioManager.STREAM_MUSIC);
                GetInstance().setOnPreparedListener(this);
                GetInstance().setOnCompletionListener(this);
                GetInstance().prepare();
                _duration = GetInstance().getDuration();
            } catch (Exception e) {
                _state = FbnPlayerState.ERROR;
                e.printStackTrace();
            }
        } else {
            _state = FbnPlayerState.EMPTY;
        }

    }

    public void SetLoop(boolean loop) {
        if (_state != FbnPlayerState.PLAY ) {
            return;
        }

        if (_isLoop == loop) {
            return;
        }

        if (_log) Log.i(LOG_TAG, "Set loop=true, file=" + _fileName);
        _isLoop = loop;
        GetInstance().setLooping(_isLoop);
    }

    /**
     * Play is accepted only from INIT or PAUSE. A STOP player cannot restart and only waits for
     * Update to release it.
     */
    public void Play() {
        if (_state != FbnPlayerState.INIT && _state != FbnPlayerState.PAUSE) {
            return;
        }
        if (_log) Log.i(LOG_TAG, "Play file=" + _fileName);
        _state = FbnPlayerState.PLAY;
        try {
            GetInstance().start();
        } catch (Exception e) {
            _state = FbnPlayerState.ERROR;
            e.printStackTrace();
        }
    }

    public void Pause() {
        if (_state != FbnPlayerState.PLAY ) {
            return;
        }
        if (_log) Log.i(LOG_TAG, "Pause file=" + _fileName);
        _state = FbnPlayerState.PAUSE;
        try {
            GetInstance().pause();
        } catch (Exception e) {
            _state = FbnPlayerState.ERROR;
            e.printStackTrace();
        }
    }

    public void Stop () {
        if (_state == FbnPlayerState.PLAY || _state == FbnPlayerState.PAUSE ) {
            if (_log) Log.i(LOG_TAG, "Stop file=" + _fileName);
            _state = FbnPlayerState.STOP;
            // Resetting the counter here makes the release countdown in Update start from zero on
            // every stop.
            stopCounter = 0;
            try {
                GetInstance().stop();
            } catch (Exception e) {
                _state = FbnPlayerState.ERROR;
                e.printStackTrace();
            }
        }
    }

    public void Release () {

        if (_log) Log.i(LOG_TAG, "Release file=" + _fileName);

        // Calling Stop first halts a playing or paused player. It does nothing in any other state.
        Stop();

        _state = FbnPlayerState.EMPTY;
        _volume = 1.0f;
        // The next MediaPlayer does not loop, so SetLoop(true) must not be skipped as unchanged.
        _isLoop = false;
        _duration = 0;
        stopCounter = 0;

        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                mediaPlayer = null;
            }
        }

        // The descriptor's file descriptor was handed to the player as its data source, so it is
        // closed only after the player has been released.
        if (_afd != null) {
            try {
                _afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                _afd = null;
            }
        }
    }

    /**
     * After an ERROR release the state is EMPTY, so the STOP branch is not taken in the same call.
     * For STOP, the counter climbs 0, 1 … 60 over 60 calls, and the 61st call after Stop releases
     * the player.
     */
    public void Update() {

        if (_state == FbnPlayerState.ERROR) {
            if (_log) Log.i(LOG_TAG, "Error and release file=" + _fileName);
            Release();
        }

        // A stopped player is released after MAX_WAIT updates
        if (_state == FbnPlayerState.STOP) {
            if (stopCounter < MAX_WAIT) stopCounter ++;
            else {
                if (_log) Log.i(LOG_TAG, "Stop and release file=" + _fileName);
                Release();
            }
        }
    }

    public boolean isDone() {
        return  _state == FbnPlayerState.EMPTY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (_log) Log.i(LOG_TAG, "onPrepared file=" + _fileName);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        if (_log) Log.i(LOG_TAG, "OnCompletion file=" + _fileName);
        // Setting STOP before Release makes the Stop inside Release a no-op, because Stop acts
        // only on PLAY or PAUSE. The callback runs after release, so the listener already sees
        // isDone() as true.
        _state = FbnPlayerState.STOP;
        Release();

        if (_callbacks != null){
            _callbacks.OnComplete();
        }
    }
}
