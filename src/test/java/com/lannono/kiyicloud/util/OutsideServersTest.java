/*
 * Drives the app's Launcher calls and its local image routes against a loopback HTTP server
 * started for each test, then checks what that server recorded. setUp copies the demo.jpg asset
 * into the external sybj folder, keeps its bytes in image and starts the server on a free port.
 * Every request is logged to seen, and PUT bodies land in stored. upload points uploadFile at the
 * server through the oss.endpoint property, fetch reads from port 8089, and count tells how many
 * logged requests begin with a prefix.
 */
package com.lannono.kiyicloud.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.lannono.kiyicloud.App;
import com.lannono.kiyicloud.Launcher;
import com.lannono.kiyicloud.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import io.sentry.Sentry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * uploadFile, util/Server and error reports against an HTTP server of the test's own, playing the OSS
 * bucket, the image hosts and Sentry.
 */
@RunWith(RobolectricTestRunner.class)
public class OutsideServersTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    HttpServer host;
    String hostUrl;
    /**
     * Synchronized because the server's handler thread appends while the test thread reads. Each
     * entry is method, path, Authorization header and body joined by spaces, e.g. "GET /a.jpg null
     * " for a plain GET with no body.
     */
    final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keyed by request path; a PUT to /notes/x.jpg also stores its x-oss-object-acl header under
     * /notes/x.jpg.acl, as the text "null" when the header is absent.
     */
    final Map<String, byte[]> stored = new HashMap<>();
    byte[] image;
    /**
     * When set, PUTs are still stored but answered 403 with an OSS AccessDenied body whose message
     * is "refused".
     */
    boolean refuse;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        File demo = new File(App.shared.getExternalSybjDirFile(), "demo.jpg");
        Fs.copyFileUsingStream(activity.getAssets().open("demo.jpg"), demo);
        image = Files.readAllBytes(demo.toPath());
        // Port 0 takes a free port; hostUrl is built from the bound port once the server has
        // started.
        host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            // Gzip-encoded bodies are unpacked so that seen holds readable text, which the Sentry
            // test searches.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
            }
            String path = exchange.getRequestURI().getPath();
            seen.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Authorization")
                    + " " + new String(body, "UTF-8"));
            byte[] reply = new byte[0];
            int status = 404;
            // A PUT succeeds unless refuse is set. Other requests get the image only for /a.jpg,
            // /chunked.jpg and /api/ paths, whatever the method, so POSTs there are answered too;
            // everything else gets 404 with no body.
            if (exchange.getRequestMethod().equals("PUT")) {
                stored.put(path, body);
                stored.put(path + ".acl", String.valueOf(exchange.getRequestHeaders().getFirst("x-oss-object-acl")).getBytes());
                status = refuse ? 403 : 200;
                reply = refuse ? "<Error><Code>AccessDenied</Code><Message>refused</Message></Error>".getBytes() : reply;
            } else if (path.equals("/a.jpg") || path.equals("/chunked.jpg") || path.startsWith("/api/")) {
                status = 200;
                reply = image;
            }
            // A length of 0 makes the JDK server send /chunked.jpg with chunked encoding and no
            // Content-Length; -1 declares an empty body, used for the 404s and empty 200s.
            exchange.sendResponseHeaders(status, path.equals("/chunked.jpg") ? 0 : reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        host.start();
        hostUrl = "http://127.0.0.1:" + host.getAddress().getPort();
    }

    @After
    public void tearDown() {
        host.stop(0);
        // Takes the activity built in setUp through pause, stop and destroy.
        controller.pause().stop().destroy();
    }

    JSONObject call(String function, Object params) throws Exception {
        return Launcher.call(activity, function, params);
    }

    static byte[] readAll(InputStream input) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8 KiB steps and stops at the first read that gives 0 or -1.
        for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * The body util/Server answers for path and query, or null when it answers no 200.
     */
    static byte[] fetch(String pathAndQuery) throws Exception {
        // Goes through util/Server on its fixed port 8089 rather than the test's own server; any
        // status but 200 gives null, which the refusal tests assert.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8089" + pathAndQuery).openConnection();
        return connection.getResponseCode() == 200 ? readAll(connection.getInputStream()) : null;
    }

    long count(String prefix) {
        // Copies seen before streaming, since a synchronized list's stream is not guarded and the
        // handler may still be appending.
        return new ArrayList<>(seen).stream().filter(s -> s.startsWith(prefix)).count();
    }

    JSONObject upload(String key, String file, boolean isPublic) throws Exception {
        // Sends uploadFile to the local server. The bucket then becomes the first path segment, so
        // key dir/public.jpg lands at /notes/dir/public.jpg.
        java.lang.System.setProperty("oss.endpoint", hostUrl);
        return call("uploadFile", new JSONObject().put("region", "hangzhou").put("access_key_id", "id")
                .put("access_key_secret", "secret").put("security_token", "token").put("bucket", "notes")
                .put("key", key).put("file_path", file).put("is_public", isPublic));
    }

    @Test
    public void uploadFilePutsTheFileIntoTheBucket() throws Exception {
        String demo = new File(App.shared.getExternalSybjDirFile(), "demo.jpg").getPath();
        assertFalse(upload("dir/public.jpg", demo, true).has("error"));
        assertArrayEquals(image, stored.get("/notes/dir/public.jpg"));
        assertEquals("public-read", new String(stored.get("/notes/dir/public.jpg.acl")));
        // The first logged request is the PUT, and its Authorization header must start with "OSS "
        // followed by the access key id and a colon.
        assertTrue(seen.get(0).contains(" OSS id:"));
        assertFalse(upload("private.jpg", demo, false).has("error"));
        // A private upload sends no ACL header, which the handler records as the text "null".
        assertEquals("null", new String(stored.get("/notes/private.jpg.acl")));
    }

    @Test
    public void uploadErrorsAreAnswered() throws Exception {
        JSONObject missing = upload("missing.jpg", "/no/such/file", false);
        assertTrue(missing.toString(), missing.getString("error").contains("/no/such/file"));
        // From here every PUT is answered 403, and the message from its error body must reach the
        // caller's error field.
        refuse = true;
        String demo = new File(App.shared.getExternalSybjDirFile(), "demo.jpg").getPath();
        JSONObject refused = upload("refused.jpg", demo, false);
        assertTrue(refused.toString(), refused.getString("error").contains("refused"));
    }

    @Test
    public void sybjImagesAreServedAndDownloadsCached() throws Exception {
        // demo.jpg already exists in the sybj folder, so its url is never read. remote.jpg does
        // not, so it is downloaded on the first fetch and served from disk on the second, leaving
        // exactly one GET /a.jpg.
        assertArrayEquals(image, fetch("/image_sybj/?short_key=demo.jpg&url=unused"));
        assertArrayEquals(image, fetch("/image_sybj/?short_key=remote.jpg&url=" + hostUrl + "/a.jpg"));
        assertArrayEquals(image, fetch("/image_sybj/?short_key=remote.jpg&url=" + hostUrl + "/a.jpg"));
        assertEquals(1, count("GET /a.jpg"));

        byte[] thumb = fetch("/image_sybj_thumb/?short_key=demo.jpg&max_width=100&max_height=100");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(thumb, 0, thumb.length, options);
        // Pins the width the thumb route gives for the demo image; it is not max_width, so a
        // change in scaling shows up here.
        assertEquals(160, options.outWidth);
    }

    @Test
    public void cachedImagesAreDownloadedOnceWithTheirCredentials() throws Exception {
        assertArrayEquals(image, fetch("/image_cache_first/?cache_key=c.jpg&cache_folder=notes&url=" + hostUrl + "/a.jpg"));
        assertArrayEquals(image, fetch("/image_cache_first/?cache_key=c.jpg&cache_folder=notes&url=" + hostUrl + "/a.jpg"));
        assertEquals(1, count("GET /a.jpg"));
        // The download is kept in the app cache folder as cache_folder/cache_key.
        assertTrue(new File(App.shared.getCacheDir(), "notes/c.jpg").isFile());
        // /chunked.jpg arrives with no Content-Length, so the download must read until the stream
        // ends.
        assertArrayEquals(image, fetch("/image_cache_first/?cache_key=k.jpg&cache_folder=notes&url=" + hostUrl + "/chunked.jpg"));

        // Bearer%20t1 decodes to "Bearer t1", which must arrive as the Authorization header of a
        // GET.
        assertArrayEquals(image, fetch("/onenote_image/?url=" + hostUrl + "/a.jpg&access_token=Bearer%20t1&cache_key=o.jpg"));
        assertEquals(1, count("GET /a.jpg Bearer t1"));
        assertArrayEquals(image, fetch("/evernote_image/?url=" + hostUrl + "/a.jpg&en_oauth_token=t2&cache_key=e.jpg"));
        // The Evernote route must post the token as form field auth=t2 with no Authorization
        // header, so the logged line reads "POST /a.jpg null auth=t2".
        assertEquals(1, count("POST /a.jpg null auth=t2"));
    }

    @Test
    public void failedDownloadsAndOutsideNamesAreRefused() throws Exception {
        // A 404 download answers no 200 and must leave no cache file behind.
        assertNull(fetch("/image_cache_first/?cache_key=missing.jpg&cache_folder=notes&url=" + hostUrl + "/missing.jpg"));
        assertFalse(new File(App.shared.getCacheDir(), "notes/missing.jpg").exists());
        // Names that leave their folder through .. are refused, in cache_key and in cache_folder
        // alike.
        assertNull(fetch("/image_cache_first/?cache_key=../out.jpg&cache_folder=notes&url=" + hostUrl + "/a.jpg"));
        assertNull(fetch("/image_cache_first/?cache_key=out.jpg&cache_folder=../x&url=" + hostUrl + "/a.jpg"));
        // A real file is placed just outside the sybj folder, so the refusals below come from the
        // name check and not from a missing file.
        Files.write(new File(App.shared.getExternalSybjDirFile(), "../out.jpg").toPath(), image);
        assertNull(fetch("/image_sybj/?short_key=../out.jpg&url=" + hostUrl + "/a.jpg"));
        assertNull(fetch("/image_sybj_thumb/?short_key=../out.jpg&max_width=10&max_height=10"));
        // None of the refused requests reached a download, and the 404 case asked for
        // /missing.jpg, so /a.jpg was never fetched.
        assertEquals(0, count("GET /a.jpg"));
    }

    @Test
    public void errorsGoToSentryOnceItIsSetUp() throws Exception {
        try {
            // The DSN names key "key" and project 7, so reports go to POST /api/7/envelope/ on the
            // local server.
            call("setupSentry", "http://key@127.0.0.1:" + host.getAddress().getPort() + "/7");
            assertTrue(upload("missing.jpg", "/no/such/file", false).has("error"));
            // Reports are sent in the background, so this waits up to 100 × 50 ms = 5 s for the
            // first envelope.
            for (int i = 0; i < 100 && count("POST /api/7/envelope/") == 0; i++) Thread.sleep(50);
            // The report, gunzipped by the handler when needed, must name the failing handler and
            // the missing path.
            assertTrue(String.valueOf(seen), new ArrayList<>(seen).stream().anyMatch(s -> s.contains("handleUploadFile:/no/such/file")));
        } finally {
            // Closing Sentry and clearing isSetUp keeps later tests in the same JVM from
            // reporting.
            Sentry.close();
            SentryHandler.isSetUp = false;
        }
    }
}
