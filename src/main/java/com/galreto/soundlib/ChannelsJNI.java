/*
 * Keeps a static map from integer channel ids to fbnPlayer instances and forwards per-channel
 * commands to them, translating numeric codes for store types, sound types and states. setContext
 * must come before Init, since Init passes the stored context to AssetsManager.Init and
 * createChannel hands it to each new player. Init also builds a fresh empty map, so channels must
 * be created after it, and any created earlier are dropped. Every per-channel call on an id with
 * no player does nothing or returns 0 (false for isDone).
 */
package com.galreto.soundlib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ChannelsJNI {
    private final static String LOG_TAG = "five-bn:fbnsound";
    private static Map<Integer, fbnPlayer> _channelsMap;
    private static StoreType _storeType;
    private static int _obbVersion;
    private static boolean _log;
    private static Context _ctx;

    /**
     * Ids 1, 2 and 3 map to ASSETS, OBB_ZIP and OBB_NATIVE; any other id leaves _storeType
     * unchanged, which is null before the first valid call.
     */
    public static void Init(int storeTypeId, int obbVersion, boolean log){
        if(storeTypeId == 1)
            _storeType = StoreType.ASSETS;
        else if(storeTypeId == 2)
            _storeType = StoreType.OBB_ZIP;
        else if(storeTypeId == 3)
            _storeType = StoreType.OBB_NATIVE;

        _obbVersion = obbVersion;
        _log = log;
        AssetsManager.Init(_ctx, _storeType, _obbVersion);

        _channelsMap = new HashMap<>();
    }

    /**
     * typeId 1 selects EFFECT and every other value BACKGROUND; the channel must already exist
     * through createChannel.
     */
    public static void InitChannel(int channelId, String name, int typeId) {
        SoundType _type;
        if(typeId == 1){
            _type  = SoundType.EFFECT;
        }else{
            _type  = SoundType.BACKGROUND;
        }
        fbnPlayer fbn = _channelsMap.get(channelId);
        if(fbn != null)
            fbn.Init(name, _type);
    }

    public static void Pause(int channelId){
        fbnPlayer fbn = _channelsMap.get(channelId);
        if(fbn != null)
            fbn.Pause();
    }

    public static void Play(int channelId){
        fbnPlayer fbn = _channelsMap.get(channelId);
        if(fbn != null)
            fbn.Play();
    }

    public static void Release(int channelId){
        fbnPlayer fbn = _channelsMap.get(channelId);
        if(fbn != null)
            fbn.Release();
    }

    public static void Stop(int channelId){
        fbnPlayer fbn = _channelsMap.get(channelId);
        if(fbn != null)
            fbn.Stop();
    }

    public static void Update(int channelId){
        fbnPlayer fbn = _channelsMap.get(channelId);
        if(fbn != null)
            fbn.Update();
    }

    /**
     * The player takes the store type, version, context and log flag current at this moment, and a
     * player already stored under the same id is replaced in the map.
     */
    public static void createChannel(int channelId){
        fbnPlayer fbn = new fbnPlayer(_storeType, _obbVersion, _ctx, _log);
        _channelsMap.put(channelId, fbn);
    }

    public static float getDuration(int channelId){
        fbnPlayer fbn = _channelsMap.get(channelId);
        if(fbn != null)
            return fbn.GetDuration();
        return 0;
    }

    public static float getPosition(int channelId){
        fbnPlayer fbn = _channelsMap.get(channelId);
        if(fbn != null)
            return fbn.GetPosition();
        return 0;
    }

    /**
     * Maps INIT, EMPTY, PAUSE, PLAY and STOP to 1 through 5; any other state, or a missing
     * channel, gives 0.
     */
    public static int getState(int channelId){
        fbnPlayer fbn = _channelsMap.get(channelId);
        if(fbn != null){
            FbnPlayerState state = fbn.GetState();
            if(state == FbnPlayerState.INIT)
                return 1;
            if(state == FbnPlayerState.EMPTY)
                return 2;
            if(state == FbnPlayerState.PAUSE)
                return 3;
            if(state == FbnPlayerState.PLAY)
                return 4;
            if(state == FbnPlayerState.STOP)
                return 5;
        }

        return 0;
    }

    public static float getVolume(int channelId){
        fbnPlayer fbn = _channelsMap.get(channelId);
        if(fbn != null)
            return fbn.GetVolume();
        return 0;
    }

    public static boolean isDone(int channelId){
        fbnPlayer fbn = _channelsMap.get(channelId);
        if(fbn != null)
            return fbn.isDone();
        return false;
    }

    public static void setContext(Context ctx){
        _ctx = ctx;
    }

    public static void setLoop(int channelId, boolean loop){
        fbnPlayer fbn = _channelsMap.get(channelId);
        if(fbn != null)
            fbn.SetLoop(loop);
    }

    public static void setVolume(int channelId, float volume){
        fbnPlayer fbn = _channelsMap.get(channelId);
        if(fbn != null)
            fbn.SetVolume(volume);
    }
}
