package com.galreto.flurry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.nio.file.*;
import java.util.Base64;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The SDK starts once per class loader and keeps writing to that first app's files. Instrumenting
// its package gives this class a sandbox of its own, as if the app ran in a fresh process.
@Config(instrumentedPackages = "com.flurry.android")
@RunWith(RobolectricTestRunner.class)
public class FbnFlurryTest {
    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    // What the SDK records, streamed as JSON frames (names and parameters in base64): the stream being
    // written (.fstreaming/fInProgress), the finished ones (.fstreaming/fCompleted) and the copies that
    // its sender keeps once it takes a finished one for upload (.yflurrydatasenderblock.*). A file
    // moved or deleted between the listing and the read is left to the next round.
    static String frames() throws Exception {
        StringBuilder all = new StringBuilder();
        Path dir = RuntimeEnvironment.getApplication().getFilesDir().toPath();
        for (Path p : (Iterable<Path>) Files.walk(dir).filter(Files::isRegularFile)::iterator)
            try {
                all.append(new String(Files.readAllBytes(p), "ISO-8859-1"));
            } catch (NoSuchFileException e) {
            }
        return all.toString();
    }

    static boolean found(String f, Pattern... wanted) {
        for (Pattern p : wanted)
            if (!p.matcher(f).find()) return false;
        return true;
    }

    @Test
    public void eventsReachTheSdkOnlyAfterStart() throws Exception {
        host.Device.sharedStorage();
        Robolectric.buildActivity(com.galreto.ll7.MainActivity.class).setup();
        FbnFlurry.LogEvent("early");
        FbnFlurry.LogEventParams("earlyp", "a|1");
        FbnFlurry.Start("k", "0");
        FbnFlurry.LogEvent("late");
        FbnFlurry.LogEventParams("latep", "a|1|b|2|c");
        FbnFlurry.SetUserId("u1");
        // The SDK's threads write each frame on its own: the user id straight from setUserId, the API
        // key only once its session-info provider has heard from the lifecycle and instant-app ones.
        // Nothing orders them, so the test waits for every frame that it checks.
        String ev = "\"fl.event.name\":\"%s\"[^}]*\"fl.event.user.parameters\":\\{%s\\}";
        String ab = "\"" + b64("a") + "\":\"" + b64("1") + "\",\"" + b64("b") + "\":\"" + b64("2") + "\"";
        Pattern[] wanted = {
            Pattern.compile(Pattern.quote("\"fl.demo.userid\":\"u1\"")),
            Pattern.compile(Pattern.quote("\"fl.apikey\":\"YOUR_FLURRY_API_KEY\"")),
            Pattern.compile(String.format(ev, b64("late"), "")),
            Pattern.compile(String.format(ev, b64("latep"), ab))};
        String f = "";
        for (int i = 0; i < 1500 && !found(f, wanted); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            f = frames();
        }
        for (Pattern p : wanted)
            assertTrue(p.pattern(), p.matcher(f).find());
        assertFalse(f.contains(b64("early").substring(0, 6)));
    }
}
