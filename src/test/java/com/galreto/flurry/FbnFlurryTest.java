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

    // What the SDK records, streamed as JSON frames (names and parameters in base64).
    static String frames() throws Exception {
        StringBuilder all = new StringBuilder();
        Path dir = RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve(".fstreaming");
        if (Files.exists(dir))
            for (Path p : (Iterable<Path>) Files.walk(dir).filter(Files::isRegularFile)::iterator)
                all.append(new String(Files.readAllBytes(p), "ISO-8859-1"));
        return all.toString();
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
        String f = "", id = "\"fl.demo.userid\":\"u1\"";
        for (int i = 0; i < 1500 && !f.contains(id); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            f = frames();
        }
        assertTrue(f.contains(id));
        assertTrue(f.contains("\"fl.apikey\":\"YOUR_FLURRY_API_KEY\""));
        String ev = "\"fl.event.name\":\"%s\"[^}]*\"fl.event.user.parameters\":\\{%s\\}";
        assertTrue(Pattern.compile(String.format(ev, b64("late"), "")).matcher(f).find());
        String ab = "\"" + b64("a") + "\":\"" + b64("1") + "\",\"" + b64("b") + "\":\"" + b64("2") + "\"";
        assertTrue(Pattern.compile(String.format(ev, b64("latep"), ab)).matcher(f).find());
        assertFalse(f.contains(b64("early").substring(0, 6)));
    }
}
