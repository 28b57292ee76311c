/*
 * Stand-in for the device's part of SoundPool that Robolectric leaves out: the native loader.
 * A load from a file descriptor gets a new sample id, and the pool's load-complete listener then
 * hears of it on the main thread with status 0, as on a device. Each play starts a stream with an
 * id of its own, which pause, resume and stop act on. Registered through shadows= in
 * robolectric.properties.
 */
package device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

import java.io.FileDescriptor;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(SoundPool.class)
public class ShadowLoadingSoundPool extends ShadowSoundPool {
    @RealObject private SoundPool pool;
    private SoundPool.OnLoadCompleteListener listener;
    /** Each stream played, by id: playing, paused or stopped. */
    public final Map<Integer, String> streams = new LinkedHashMap<>();
    /** Stream ids are numbered apart from sample ids, so that one is never taken for the other. */
    private int lastStream = 1000;

    /** ShadowSoundPool keeps the listener to itself; it is kept here as well. */
    @Implementation
    protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener l) {
        listener = l;
        super.setOnLoadCompleteListener(l);
    }

    /** The native load behind load(AssetFileDescriptor, int) and load(FileDescriptor, long, long, int). */
    @Implementation
    protected int _load(FileDescriptor fd, long offset, long length, int priority) {
        // Ids come from the same count as ShadowSoundPool's loads by path or resource.
        int id = reflector(Ids.class, this).getSoundIds().getAndIncrement();
        // The load ends later: whichever listener the pool holds by then hears of it.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onLoadComplete(pool, id, 0);
        });
        return id;
    }

    @Implementation
    protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId) {
        super._play(soundID, leftVolume, rightVolume, priority, loop, rate, playerIId);
        streams.put(++lastStream, "playing");
        return lastStream;
    }

    @Implementation
    protected void pause(int streamID) {
        streams.replace(streamID, "playing", "paused");
    }

    @Implementation
    protected void resume(int streamID) {
        streams.replace(streamID, "paused", "playing");
    }

    @Implementation
    protected void stop(int streamID) {
        streams.replace(streamID, "stopped");
    }

    @ForType(ShadowSoundPool.class)
    interface Ids {
        @Accessor("soundIds")
        AtomicInteger getSoundIds();
    }
}
