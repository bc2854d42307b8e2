/*
 * Drives PlatformUtils' web request and download calls, and GriffinHttpClient, against a small
 * HTTP server opened afresh for each test. startServerAndGame binds a free port, starts an accept
 * loop that answers each connection on its own thread, clears the calls GameLibrary has recorded
 * and launches the game. stopServer releases any answer held on /slow and closes the socket, which
 * ends the loop. Async calls return a Future: the tests wait on it, then call processAsyncResults,
 * and then read the callback arguments back from GameLibrary.
 */
package com.quaratra.village;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.quaratra.griffin.GriffinHttpClient;
import com.quaratra.griffin.PlatformUtils;
import com.quaratra.griffin.ServerException;

import game.GameLibrary;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Web requests and downloads against a server on this machine's loopback address. */
@RunWith(RobolectricTestRunner.class)
public class WebRequestsTest {
    private ServerSocket server;
    private String base;
    /**
     * Holds every /slow answer until stopServer counts it down, so a request there stays in flight
     * for the whole test. There is one latch per test instance and it is never reset.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServerAndGame() throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        base = "http://127.0.0.1:" + server.getLocalPort();
        new Thread(this::serve).start();
        // Cleared so that GameLibrary.calls holds only this test's callbacks. The exact count in
        // cancelledRequestsStillReachTheGameOnce depends on this.
        GameLibrary.calls.clear();
        Launcher.launch();
    }

    @After
    public void stopServer() throws Exception {
        // Counted down before closing, so any handler blocked on /slow can finish and its thread
        // can end.
        release.countDown();
        server.close();
    }

    private void serve() {
        try {
            while (true) {
                // accept throws once stopServer closes the socket, and that exception is the
                // loop's only way out.
                Socket socket = server.accept();
                new Thread(() -> answer(socket)).start();
            }
        } catch (IOException closed) {
        }
    }

    /** Answers by path, with the header names written as the game's server writes them. */
    private void answer(Socket socket) {
        // try-with-resources closes the socket after the reply is written, which matches the
        // Connection: close header sent.
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // The request line is method, path and version separated by spaces, so index 1 is the
            // path with any query string. A path such as /echo?x therefore matches no branch and
            // gets a 404.
            String path = in.readLine().split(" ")[1];
            int length = 0;
            // Reads header lines up to the blank line and keeps only Content-Length, matched in
            // any case. For example, "Content-Length: 3" gives substring(15) = " 3", and after
            // trim that is 3. With no such header, length stays 0 and no body is read.
            for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            char[] request = new char[length];
            // read may return fewer chars than asked for, so the loop runs until length chars are
            // in. The ISO-8859-1 reader decodes one char per byte, so the char count equals the
            // byte count in Content-Length.
            for (int read = 0; read < length; ) {
                read += in.read(request, read, length - read);
            }
            int status = 200;
            String headers = "";
            byte[] body;
            if (path.equals("/echo")) {
                // The body is the request body with "echo:" in front, so a request body of q=1
                // gives echo:q=1. The digest header goes along with it.
                headers = "x-tc-digest: digest-1\r\n";
                body = ("echo:" + new String(request)).getBytes();
            } else if (path.equals("/gzip")) {
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
                    gzip.write("unpacked body".getBytes());
                }
                // The body is compressed, so a client matches "unpacked body" only if it inflates
                // the response according to this header.
                headers = "Content-Encoding: gzip\r\n";
                body = packed.toByteArray();
            } else if (path.equals("/file")) {
                body = "file body".getBytes();
            } else if (path.equals("/slow")) {
                // Blocks until stopServer releases the latch. During a test, a request here can
                // only end by cancellation.
                release.await();
                body = "late".getBytes();
            } else {
                // /fail gives 500 and any other path gives 404. Both send a body, so a client has
                // to judge failure from the status alone.
                status = path.equals("/fail") ? 500 : 404;
                body = "error page".getBytes();
            }
            OutputStream out = s.getOutputStream();
            // The reason phrase is always the word Status, which griffinHttpClientPostsAndFetches
            // expects as the ServerException message.
            out.write(("HTTP/1.1 " + status + " Status\r\n" + headers + "Content-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes());
            out.write(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits on the request's Future, then runs processAsyncResults so the callback reaches the
     * game. It returns the arguments of the last WebRequest.doCallback recorded: the long and the
     * id passed in, a success flag, the digest header value and the body.
     */
    private static Object[] webRequest(String url, int requestId) throws Exception {
        PlatformUtils.webRequestAsync(url, "q=1", 42L, requestId).get();
        PlatformUtils.processAsyncResults();
        return GameLibrary.last("WebRequest.doCallback");
    }

    @Test
    public void asyncWebRequestHandsItsResultToTheGame() throws Exception {
        assertArrayEquals(new Object[] {42L, 1, true, "digest-1", "echo:q=1"}, webRequest(base + "/echo", 1));
        // The sync form returns the response body alone, with no flag or header.
        assertEquals("echo:x", PlatformUtils.webRequestSync(base + "/echo", "x"));
    }

    @Test
    public void failedWebRequestsReachTheGameAsUnsuccessful() throws Exception {
        // A 500 reaches the game as unsuccessful with an empty digest and body, even though the
        // server sent "error page".
        assertArrayEquals(new Object[] {42L, 2, false, "", ""}, webRequest(base + "/fail", 2));
        // On failure the sync form returns an empty string rather than throwing.
        assertEquals("", PlatformUtils.webRequestSync(base + "/fail", "x"));
        int closedPort;
        // Binding port 0 and closing straight away gives a port with nothing listening. The third
        // request therefore fails to connect rather than receiving a status.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertArrayEquals(new Object[] {42L, 3, false, "", ""}, webRequest("http://127.0.0.1:" + closedPort + "/", 3));
    }

    @Test
    public void cancelledRequestsStillReachTheGameOnce() {
        // Both requests go to /slow, which cannot answer before stopServer, so each can end only
        // through its cancel call. The test never waits on either Future.
        Future<?> request = PlatformUtils.webRequestAsync(base + "/slow", "", 5L, 4);
        PlatformUtils.cancelAsyncWebRequest(request);
        Future<?> download = PlatformUtils.downloadUrlAsync(base + "/slow", "/nonexistent/x", 6L);
        PlatformUtils.cancelAsyncDownload(download);
        PlatformUtils.processAsyncResults();
        // Run twice, then exactly two calls are expected in total: each cancelled request is
        // reported once, and a second pass must not report it again.
        PlatformUtils.processAsyncResults();
        assertEquals(2, GameLibrary.calls.size());
        assertArrayEquals(new Object[] {5L, 4, false, "", ""}, GameLibrary.last("WebRequest.doCallback"));
        // A download result carries the long passed in, a success flag and the target path.
        // Nothing is ever written under this path.
        assertArrayEquals(new Object[] {6L, false, "/nonexistent/x"}, GameLibrary.last("DownloaderRequest.doCallback"));
    }

    @Test
    public void downloadsLandInTheStorageDir() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(PlatformUtils.getStorageDir());
        File plain = new File(dir, "plain.txt");
        File packed = new File(dir, "packed.txt");

        assertTrue(PlatformUtils.downloadUrl(base + "/file", plain.getPath()));
        assertEquals("file body", new String(Files.readAllBytes(plain.toPath())));
        assertTrue(PlatformUtils.downloadUrl(base + "/gzip", packed.getPath()));
        assertEquals("unpacked body", new String(Files.readAllBytes(packed.toPath())));

        String[] before = dir.list();
        // A 404 download must return false, and the unchanged listing shows that no missing.txt
        // was left behind.
        assertFalse(PlatformUtils.downloadUrl(base + "/missing", new File(dir, "missing.txt").getPath()));
        assertArrayEquals(before, dir.list());

        File async = new File(dir, "async.txt");
        // Waiting on the Future first means the file has been written before processAsyncResults
        // delivers the callback.
        PlatformUtils.downloadUrlAsync(base + "/file", async.getPath(), 9L).get();
        PlatformUtils.processAsyncResults();
        assertArrayEquals(new Object[] {9L, true, async.getPath()}, GameLibrary.last("DownloaderRequest.doCallback"));
        assertTrue(async.exists());
    }

    @Test
    public void griffinHttpClientPostsAndFetches() throws Exception {
        // A 200 comes back as the response itself, and its entity holds the echoed form data.
        HttpResponse response = GriffinHttpClient.ServerApi.sendPrebuiltRequest(base + "/echo", "a=b");
        assertEquals("echo:a=b", EntityUtils.toString(response.getEntity()));
        // More failures than the three pooled connections per route: each must give its connection
        // back, or the fourth fails waiting for one instead of with the server's status.
        for (int i = 0; i < 4; i++) {
            try {
                GriffinHttpClient.ServerApi.sendPrebuiltRequest(base + "/fail", "a=b");
                fail("500 must throw");
            } catch (ServerException expected) {
                assertEquals("Status", expected.getMessage());
            }
        }

        // The failing fetch below reuses this file, so only its return value is checked there and
        // not the file's contents.
        File target = File.createTempFile("griffin", ".txt");
        assertTrue(GriffinHttpClient.FileLoader.getFile(base + "/file", target.getPath()));
        assertEquals("file body", new String(Files.readAllBytes(target.toPath())));
        assertFalse(GriffinHttpClient.FileLoader.getFile(base + "/missing", target.getPath()));
    }
}
