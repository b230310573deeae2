/*
 * Tests the cache that MainActivity's WebViewClient puts in front of the site's shell files. A
 * JVM-wide URL handler answers https URLs from SITE and records every connect in ASKED, so each
 * test sets the network's replies and counts fetches. Requests go through shouldInterceptRequest
 * as the WebView would send them, with cached copies written into the app's files/web folder
 * beforehand. WebCache's private background executor and its set of pages refreshed this run are
 * reached by reflection, to wait for refreshes and to allow one more refresh per page.
 */
package top.nordario.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class WebCacheTest {
    /** The site, inside the JVM: https URLs are answered from this map (code and body); others fail. */
    static final Map<String, Object[]> SITE = Collections.synchronizedMap(new HashMap<>());
    /**
     * Every URL connected to, in order, including ones that then fail; synchronized because
     * refreshes write it from the background thread.
     */
    static final List<String> ASKED = Collections.synchronizedList(new ArrayList<>());

    static {
        try {
            // The handler factory can be set only once per JVM; returning null for other protocols
            // leaves their default handlers in place.
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) {
                    return new HttpURLConnection(u) {
                        // The reply is taken when the connection is opened, so later changes to
                        // SITE do not affect it.
                        final Object[] reply = SITE.get(u.toString());
                        // The URL is recorded before the offline check, so a URL missing from SITE
                        // still counts as asked.
                        @Override public void connect() throws IOException {
                            ASKED.add(u.toString());
                            if (reply == null) throw new IOException("offline");
                        }
                        // Goes through connect, so each call here also adds an entry to ASKED.
                        @Override public int getResponseCode() throws IOException { connect(); return (Integer) reply[0]; }
                        @Override public InputStream getInputStream() { return new ByteArrayInputStream(((String) reply[1]).getBytes()); }
                        @Override public void disconnect() {}
                        @Override public boolean usingProxy() { return false; }
                    };
                }
            });
        } catch (Error alreadySet) { /* a second sandbox: the first one's handler reads the same maps */ }
    }

    private Context ctx;
    private MainActivity app;
    private WebView web;

    /**
     * SITE and ASKED are static and outlive each test, so they are emptied before a fresh phone
     * host is launched.
     */
    @Before
    public void openApp() throws Exception {
        SITE.clear();
        ASKED.clear();
        app = (MainActivity) Host.launch(false).get();
        web = Host.web(app);
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Calls the WebViewClient the app installed; a null result means the request is left to the
     * WebView's own loading.
     */
    private WebResourceResponse get(String url, String method) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }

    private static String body(WebResourceResponse r) throws IOException {
        return new String(r.getData().readAllBytes());
    }

    /**
     * The file under files/web named name; with text null it is not written, only returned so a
     * test can check whether it exists.
     */
    private File cached(String name, String text) throws IOException {
        File f = new File(new File(ctx.getFilesDir(), "web"), name);
        f.getParentFile().mkdirs();
        if (text != null) try (FileOutputStream o = new FileOutputStream(f)) { o.write(text.getBytes()); }
        return f;
    }

    /** WebCache's single background thread, where the refreshes run. */
    private static ExecutorService bg() throws Exception {
        java.lang.reflect.Field bg = WebCache.class.getDeclaredField("BG");
        bg.setAccessible(true);
        return (ExecutorService) bg.get(null);
    }

    /** Waits for the background refreshes queued so far. */
    private static void refreshesDone() throws Exception {
        // On a single thread tasks run in order, so this empty task finishes only after every
        // refresh queued before it.
        bg().submit(() -> { }).get();
    }

    /** A new run: each page may be refreshed once again. */
    @SuppressWarnings("unchecked")
    private static void newRun() throws Exception {
        // Clearing this static set lets each page be fetched again in the background.
        java.lang.reflect.Field f = WebCache.class.getDeclaredField("refreshed");
        f.setAccessible(true);
        ((Set<String>) f.get(null)).clear();
    }

    @Test
    public void serviceWorkerIsAlwaysTheBundledStandIn() throws Exception {
        // The service worker is always answered from the bundled asset with a JavaScript type,
        // never fetched.
        WebResourceResponse r = get("https://nordario.top/app/sw.js", "GET");
        assertEquals("application/javascript", r.getMimeType());
        assertArrayEquals(WebCache.asset(ctx, "web/sw-off.js"), r.getData().readAllBytes());
        assertTrue(new String(WebCache.asset(ctx, "web/sw-off.js")).contains("skipWaiting"));
    }

    @Test
    public void onlyShellGetsOverHttpsToTheSiteAreServed() throws Exception {
        // A cached shell file is served with its type, but POST, plain http, another host, api.php
        // and other scripts are left alone, and nothing reaches the network.
        cached("app.css", "body{}");
        assertEquals("body{}", body(get("https://nordario.top/app/app.css", "GET")));
        assertEquals("text/css", get("https://nordario.top/app/app.css", "GET").getMimeType());
        assertNull(get("https://nordario.top/app/app.css", "POST"));
        assertNull(get("http://nordario.top/app/app.css", "GET"));
        assertNull(get("https://example.com/app/app.css", "GET"));
        assertNull(get("https://nordario.top/app/api.php", "GET"));
        assertNull(get("https://nordario.top/app/other.js", "GET"));
        assertTrue(ASKED.isEmpty());
    }

    @Test
    public void versionedFileIsDownloadedOnceAndKeptUnderItsQuery() throws Exception {
        // app.js?v=3 is fetched once and stored as app.js_v_3; once SITE is cleared it is still
        // served from disk, so ASKED holds a single entry.
        SITE.put("https://nordario.top/app/app.js?v=3", new Object[]{200, "var v = 3;"});
        assertEquals("var v = 3;", body(get("https://nordario.top/app/app.js?v=3", "GET")));
        assertTrue(cached("app.js_v_3", null).isFile());
        SITE.clear();
        assertEquals("var v = 3;", body(get("https://nordario.top/app/app.js?v=3", "GET")));
        assertEquals(1, ASKED.size());
        // A version with no copy and no network is passed through rather than answered.
        assertNull(get("https://nordario.top/app/app.js?v=4", "GET"));   // offline, no copy
    }

    @Test
    public void htmlIsKeyedWithoutQueryAndRefreshedOncePerRun() throws Exception {
        newRun();
        // A 200 reply that opens with a doctype and runs over 300 characters, which the refresh
        // accepts.
        String page = "<!doctype html><html><body>" + "x".repeat(300) + "</body></html>";
        SITE.put("https://nordario.top/app/", new Object[]{200, page});
        File index = cached("index.html", "<html>old</html>");
        // Blocking the single thread keeps the refresh queued, so the reply read below must be the
        // cached copy and not the fresh download.
        CountDownLatch hold = new CountDownLatch(1);   // the refresh queues behind this task
        bg().execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        try {
            WebResourceResponse r = get("https://nordario.top/app/?source=android", "GET");
            assertEquals("text/html", r.getMimeType());
            assertEquals("<html>old</html>", body(r));
        } finally {
            // Released in finally so a failed assertion does not leave the background thread
            // blocked.
            hold.countDown();
        }
        refreshesDone();
        // The query was dropped, so the refresh fetched /app/ and overwrote index.html.
        assertEquals(page, new String(Files.readAllBytes(index.toPath())));
        get("https://nordario.top/app/", "GET");
        refreshesDone();
        // A second request in the same run queues no second fetch.
        assertEquals(1, ASKED.size());
    }

    @Test
    public void refreshKeepsTheCopyForShortOrForeignOrFailedReplies() throws Exception {
        File tv = cached("tv_index.html", "<html>tv</html>");
        // Each reply lacks something the accepted page in the previous test had: enough length,
        // HTML text, or a 200 code.
        for (Object[] reply : new Object[][]{{200, "<html>short</html>"}, {200, "y".repeat(400)},
                {404, "<html>" + "z".repeat(400)}}) {
            newRun();
            SITE.put("https://nordario.top/app/tv/", reply);
            assertEquals("<html>tv</html>", body(get("https://nordario.top/app/tv/", "GET")));
            refreshesDone();
            assertEquals("<html>tv</html>", new String(Files.readAllBytes(tv.toPath())));
        }
        // Each new run fetched once, three in all, and none of them replaced the copy.
        assertEquals(3, ASKED.size());
    }

    @Test
    public void newVersionCodeEmptiesTheStoreBeforeTheFirstLoad() throws Exception {
        // The launch in openApp has already recorded the current version, so launching again keeps
        // the file.
        File kept = cached("app.css", "a");
        Host.launch(false);
        assertTrue(kept.isFile());
        // With the stored ver changed to 1, the next launch deletes the cached files before its
        // page loads.
        ctx.getSharedPreferences("webcache", Context.MODE_PRIVATE).edit().putInt("ver", 1).commit();
        Host.launch(false);
        assertFalse(kept.isFile());
    }
}
