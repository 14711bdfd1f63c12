/*
 * Tests the web-bundle update flow against a local HTTP server that serves zips built in memory; a
 * process-wide URL handler redirects https requests for the download host to that server. Each
 * test installs through webInstall and then starts new panels to see which asset directory the
 * bridge serves. An installed version runs as a trial on the next start and must be confirmed with
 * webConfirm. Another start or the confirm timeout without confirmation rolls it back, and a
 * version rolled back on a later start is refused on reinstall. Bad hashes, hosts, versions and
 * zip layouts are refused.
 */
package ru.lorbebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebUpdateTest {
    /** The download server, on this machine: https://get.webpanel.example/<name> reaches it. */
    private static final Map<String, byte[]> served = new HashMap<>();
    private static HttpServer server;
    /**
     * The stream handler factory can be installed only once per JVM, and a second call throws, so
     * this flag keeps serve from setting it again.
     */
    private static boolean routed;

    @BeforeClass public static void serve() throws IOException {
        // Port 0 lets the system pick a free port; the handler below reads the port from server on
        // each connection, so it follows the current server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = served.get(ex.getRequestURI().getPath());
            // Unknown paths get a 404 with length -1, meaning no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
            ex.close();
        });
        server.start();
        if (!routed) {
            routed = true;
            // Only https gets the custom handler; returning null leaves other schemes, including
            // the http URL built below, to the defaults, so the redirected connection does not
            // come back here.
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    if (!"get.webpanel.example".equals(u.getHost())) throw new IOException("unknown host");
                    // getFile keeps the path and query, and only the scheme, host and port are
                    // replaced.
                    return new URL("http", "127.0.0.1", server.getAddress().getPort(), u.getFile())
                            .openConnection();
                }
            });
        }
    }

    @AfterClass public static void stop() { server.stop(0); }

    private final Context app = RuntimeEnvironment.getApplication();

    /** Serves a zip of the given entries; returns its sha256. */
    private static String zip(String path, String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (String e : entries) {
                z.putNextEntry(new ZipEntry(e));
                z.write(("<p>" + e + "</p>").getBytes());
            }
        }
        served.put(path, bytes.toByteArray());
        StringBuilder hex = new StringBuilder();
        // Hashes the exact bytes that are served, as lowercase hex, so a matching install passes
        // the hash check.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static JSONObject install(Panel panel, String url, String sha, String version) throws Exception {
        return panel.call("webInstall", new JSONObject().put("url", url).put("sha256", sha)
                .put("version", version).toString());
    }

    private static Object version(Panel panel) throws Exception {
        return panel.call("webVersion", "{}").getJSONObject("data").get("version");
    }

    private File dir(String version) { return new File(WebUpdate.root(app), "v-" + version); }

    @Test public void installTrialThenUnconfirmedSecondStartRollsBack() throws Exception {
        String sha = zip("/p2.zip", "index.html", "js/app.js");
        Panel panel = Panel.start();
        assertEquals(JSONObject.NULL, version(panel));
        // The hash is passed uppercased, so the install must compare it without regard to case.
        JSONObject r = install(panel, "https://get.webpanel.example/p2.zip", sha.toUpperCase(), "2.0.1");
        assertTrue(r.toString(), r.getBoolean("success"));
        assertTrue(new File(dir("2.0.1"), "js/app.js").isFile());
        assertEquals("2.0.1", version(panel));

        Panel trial = Panel.start();      // counted: the trial version comes up
        assertEquals(dir("2.0.1").getAbsolutePath(), trial.activity.getBridge().getServerBasePath());
        Panel again = Panel.start();      // not confirmed: builtin assets, and 2.0.1 is bad from now on
        // Builtin assets show up as the relative path public, not as a version directory.
        assertEquals("public", again.activity.getBridge().getServerBasePath());
        assertEquals(JSONObject.NULL, version(again));
        // The same bytes and hash are refused now, only because 2.0.1 was rolled back.
        r = install(again, "https://get.webpanel.example/p2.zip", sha, "2.0.1");
        assertEquals("version rolled back before", r.getJSONObject("error").getString("message"));
    }

    @Test public void confirmKeepsTheVersionDeletesOthersAndStopsTheTimer() throws Exception {
        Panel panel = Panel.start();
        install(panel, "https://get.webpanel.example/a.zip", zip("/a.zip", "index.html"), "1");
        panel.call("webConfirm", "{}");
        install(panel, "https://get.webpanel.example/b.zip", zip("/b.zip", "index.html"), "2");
        Panel trial = Panel.start();
        assertTrue(trial.call("webConfirm", "{}").getBoolean("success"));
        // Runs the main looper past the confirm timeout; since the trial was confirmed, it must
        // still serve version 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WebUpdate.CONFIRM_TIMEOUT_MS));
        assertEquals(dir("2").getAbsolutePath(), trial.activity.getBridge().getServerBasePath());
        assertFalse(dir("1").exists());
        assertEquals("2", version(Panel.start()));   // confirmed: no trial left to roll back
    }

    @Test public void refusesWhatItCannotTrust() throws Exception {
        Panel panel = Panel.start();
        String sha = zip("/ok.zip", "index.html");
        // Each row holds the url, hash, version and expected message. The first row overwrites the
        // first two hex digits; plain http and another host both count as bad host; the message
        // names the escaping entry; and index.html only inside a subfolder fails.
        String[][] cases = {
            { "https://get.webpanel.example/ok.zip", "00" + sha.substring(2), "3", "sha256 mismatch" },
            { "https://other.example/ok.zip", sha, "3", "bad host" },
            { "http://get.webpanel.example/ok.zip", sha, "3", "bad host" },
            { "https://get.webpanel.example/ok.zip", sha, "../3", "bad version" },
            { "https://get.webpanel.example/slip.zip", zip("/slip.zip", "index.html", "../../evil.html"),
                "3", "zip slip: ../../evil.html" },
            { "https://get.webpanel.example/flat.zip", zip("/flat.zip", "site/index.html"), "3", "no index.html" },
        };
        for (String[] c : cases) {
            JSONObject r = install(panel, c[0], c[1], c[2]);
            assertEquals(c[0], c[3], r.getJSONObject("error").getString("message"));
        }
        // The escaping entry resolves from root/v-3 two levels up, to root's parent, which is why
        // that directory is checked for evil.html.
        assertFalse(dir("3").exists());
        assertFalse(new File(WebUpdate.root(app).getParentFile(), "evil.html").exists());
    }

    @Test public void noConfirmWithinTheTimeoutRollsBackAndReloads() throws Exception {
        // Installs on one panel, then starts a second one that runs version 4 as an unconfirmed
        // trial.
        install(Panel.start(), "https://get.webpanel.example/t.zip", zip("/t.zip", "index.html"), "4");
        Panel trial = Panel.start();
        assertEquals(dir("4").getAbsolutePath(), trial.activity.getBridge().getServerBasePath());
        // When the timeout passes without a confirm, the running panel switches back to builtin
        // assets and the version is cleared, with no new start needed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WebUpdate.CONFIRM_TIMEOUT_MS));
        assertEquals("public", trial.activity.getBridge().getServerBasePath());
        assertEquals(JSONObject.NULL, version(trial));
    }
}
