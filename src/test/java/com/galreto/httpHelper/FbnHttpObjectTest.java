/*
 * Exercises FbnHttpObject's GET and POST entry points against a local HttpServer. The server
 * records the last request's headers and body and answers "hello", with a 404 for /missing and a
 * dropped connection for /cut. Results are read from NativeEngine's recorded Response and Fail
 * calls, polling while the main looper is idled. The multipart test also checks that added headers
 * and files apply to one request only.
 */
package com.galreto.httpHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import nativeengine.NativeEngine;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FbnHttpObjectTest {
    /**
     * ISO-8859-1 maps each byte 0 to 255 to one char, so binary bodies compare byte for byte as
     * strings.
     */
    static final String L = "ISO-8859-1";
    HttpServer server;
    String url;
    volatile Headers seen;
    volatile String body;

    @Before
    public void setUp() throws Exception {
        NativeEngine.calls.clear();
        // Port 0 lets the system pick a free port, and url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            seen = x.getRequestHeaders();
            body = new String(x.getRequestBody().readAllBytes(), L);
            byte[] out = "hello".getBytes();
            String path = x.getRequestURI().getPath();
            // "/cut" sends a chunk of its body, then drops the connection.
            x.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/cut") ? 0 : out.length);
            x.getResponseBody().write(out);
            x.getResponseBody().flush();
            if (path.equals("/cut")) throw new java.io.IOException("cut");
            x.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    List<Object[]> await(String method, int n) throws Exception {
        // Up to 1500 rounds of 10 ms. The loop counts every recorded call, not only calls to the
        // requested method.
        for (int i = 0; i < 1500 && NativeEngine.calls.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // An exact count, so an extra callback also fails the test.
        assertEquals(n, NativeEngine.calls.size());
        return NativeEngine.received(method);
    }

    @Test
    public void getSendsHeadersAndHandsBodyToEngine() throws Exception {
        FbnHttpObject.addHeader("X-A", "1");
        FbnHttpObject.addHeader("X-B", "2");
        FbnHttpObject.GetJNI(7, url);
        Object[] r = await("Response", 1).get(0);
        assertEquals("1", seen.getFirst("X-A"));
        assertEquals("2", seen.getFirst("X-B"));
        assertEquals("hello", new String((byte[]) r[1]));
        // Argument 2 of Response is the request id passed to GetJNI.
        assertEquals(7, r[2]);
    }

    @Test
    public void postSendsData() throws Exception {
        FbnHttpObject.PostJNI(8, url, "a=1&b=2");
        assertEquals(8, await("Response", 1).get(0)[2]);
        assertEquals("a=1&b=2", body);
    }

    @Test
    public void postWithFilesSendsMultipartOnce() throws Exception {
        File dir = Files.createTempDirectory("up").toFile();
        File f1 = new File(dir, "x.bin"), f2 = new File(dir, "y.txt");
        Files.write(f1.toPath(), "\0\u00ff\r\n".getBytes(L));
        Files.write(f2.toPath(), "two".getBytes(L));
        FbnHttpObject.addHeader("X-A", "1");
        FbnHttpObject.addFileName(f1.getPath());
        FbnHttpObject.addFileName(f2.getPath());
        FbnHttpObject.PostJNI(9, url, "a=1&b=YQ==");
        await("Response", 1);
        // Files turn the post into multipart form data with a generated boundary.
        assertTrue(seen.getFirst("Content-Type").startsWith("multipart/form-data; boundary=__"));
        String t = "\"\r\nContent-Type: text/plain\r\n\r\n", f = "\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n";
        for (String s : new String[] {"name=\"a" + t + "1\r\n", "name=\"b" + t + "YQ==\r\n",
                "name=\"attached_file_1\"; filename=\"x.bin\"" + f + "\0\u00ff\r\n\r\n",
                "name=\"attached_file_2\"; filename=\"y.txt\"" + f + "two\r\n"})
            assertTrue(s, body.contains(s));
        // A second post with no new headers or files must go out plain and without X-A, since the
        // earlier ones applied to one request only.
        FbnHttpObject.PostJNI(10, url, "c=3");
        await("Response", 2);
        assertNull(seen.getFirst("X-A"));
        assertEquals("c=3", body);
    }

    @Test
    public void notFoundClosedPortAndCutBodyFailWithId() throws Exception {
        int port;
        // Binds and closes a socket to get a port with nothing listening on it.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        FbnHttpObject.GetJNI(11, url + "missing");
        FbnHttpObject.GetJNI(12, "http://127.0.0.1:" + port + "/");
        FbnHttpObject.GetJNI(13, url + "cut");
        List<Object[]> fails = await("Fail", 3);
        // Argument 1 of Fail is the request id; each failing request reports its own.
        assertEquals(11, fails.get(0)[1]);
        assertEquals(12, fails.get(1)[1]);
        assertEquals(13, fails.get(2)[1]);
        assertTrue(NativeEngine.received("Response").isEmpty());
    }
}
