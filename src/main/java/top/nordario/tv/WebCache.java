/*
 * Serves the web app's shell files to the WebView from local storage, falling back to assets
 * bundled in the APK or to the network. intercept chooses which GET requests it handles. HTML
 * pages are answered at once from the disk copy or the bundled asset, while refreshLater downloads
 * a fresh copy on one background thread for later loads. Other shell files are keyed by their
 * query string and are served from disk, from a listed asset, or from one download that is then
 * kept. init must run before intercept so that a change in app version code clears the disk
 * copies.
 */
package top.nordario.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class WebCache {

    static final String HOST   = "nordario.top";
    static final String ORIGIN = "https://" + HOST;

    /**
     * User agent for this class's own downloads, separate from the WebView's user agent.
     */
    static final String UA     = "Area51App/1.0 (Android)";

    /**
     * Paths relative to /app/ that intercept may serve; any other path is left to the network.
     * Directory URLs match as their index.html.
     */
    private static final Set<String> SHELL = new HashSet<String>(Arrays.asList(
        "index.html",
        "app.js",
        "app.css",
        "manifest.webmanifest",
        "icons/apple-touch-icon.png",
        "icons/icon-192.png",
        "icons/icon-512.png",
        "icons/maskable-512.png",
        "tv/index.html",
        "tv/tv.js",
        "tv/tv.css",
        "tv/qrcode.js"));

    /**
     * Keys already queued for refresh in this process, so each HTML page is fetched again at most
     * once per run. It is synchronized because intercept is called from WebView background
     * threads.
     */
    private static final Set<String> refreshed =
        Collections.synchronizedSet(new HashSet<String>());
    /**
     * Filled lazily by bundledKeys under that method's lock.
     */
    private static Set<String> bundled;

    /**
     * A single thread, so queued refreshes run one at a time in order.
     */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();

    private WebCache() {}

    /**
     * Compares the installed versionCode with the one stored in the webcache preferences. On a
     * mismatch, including the first run where the stored value is -1, it deletes the files in
     * files/web and stores the new code.
     */
    static void init(Context ctx) {
        try {
            int code = ctx.getPackageManager()
                          .getPackageInfo(ctx.getPackageName(), 0).versionCode;
            SharedPreferences p =
                ctx.getSharedPreferences("webcache", Context.MODE_PRIVATE);
            if (p.getInt("ver", -1) != code) {
                File d = new File(ctx.getFilesDir(), "web");
                File[] kids = d.listFiles();
                if (kids != null) for (int i = 0; i < kids.length; i++) kids[i].delete();
                p.edit().putInt("ver", code).apply();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Example: a GET for /app/tv/ becomes rel "tv/" and then "tv/index.html", served from disk or
     * asset with a background refresh. A GET for /app/app.js?v=3 uses the key "app.js?v=3". A null
     * return always means the WebView loads the request itself.
     */
    static WebResourceResponse intercept(Context ctx, Uri u, String method) {
        try {
            if (u == null || method == null) return null;
            if (!"GET".equalsIgnoreCase(method)) return null;
            if (!"https".equalsIgnoreCase(u.getScheme())) return null;
            if (!HOST.equalsIgnoreCase(u.getHost())) return null;

            String path = u.getPath();
            if (path == null || !path.startsWith("/app/")) return null;
            // Strips the 5-character "/app/" prefix.
            String rel = path.substring(5);

            // A request for sw.js gets the bundled sw-off.js asset instead. If that asset is
            // missing, response returns null and the request goes to the network.
            if (rel.equals("sw.js"))     return response("application/javascript", asset(ctx, "web/sw-off.js"));
            if (rel.equals("api.php"))   return null;
            if (rel.length() == 0 || rel.endsWith("/")) rel += "index.html";
            if (!SHELL.contains(rel)) return null;

            // HTML is keyed by path alone, so a query on a page creates no new entry. Other files
            // include the encoded query, so a new query value gets its own entry.
            boolean withQuery = !rel.endsWith(".html");
            String q = u.getEncodedQuery();
            String key = withQuery ? rel + (q == null ? "" : "?" + q) : rel;
            String mime = mime(rel);

            // file() flattens the key into a safe file name; for example, "tv/tv.js?v=2" becomes
            // "tv_tv.js_v_2".
            File cached = file(ctx, "web", key);
            if (cached.isFile()) {
                if (!withQuery) refreshLater(ctx, rel, key);
                byte[] b = read(cached);
                if (b != null) return response(mime, b);
            }
            // HTML without a disk copy falls back to the bundled asset. A query-keyed file uses
            // the asset only when its exact key is listed in bundle.txt.
            if (!withQuery || bundledKeys(ctx).contains(key)) {
                if (!withQuery) refreshLater(ctx, rel, key);
                return response(mime, asset(ctx, "web/" + rel));
            }

            // Otherwise the file is downloaded with an 8 s connect timeout. If the download fails,
            // the asset is served without regard to the query, or null if the asset does not
            // exist.
            byte[] net = download(ORIGIN + "/app/" + rel + (q == null ? "" : "?" + q), 8000);
            if (net == null) return response(mime, asset(ctx, "web/" + rel));
            write(cached, net);
            return response(mime, net);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Downloads the live page, with the two index.html paths mapped back to their directory URLs.
     * The body is written only if it is longer than 200 bytes and "<html" appears in its first 600
     * bytes, so an empty or non-HTML body never replaces the stored copy.
     */
    private static void refreshLater(final Context ctx, final String rel, final String key) {
        if (!refreshed.add(key)) return;
        BG.execute(new Runnable() {
            public void run() {
                String sub = rel.equals("index.html") ? ""
                           : rel.equals("tv/index.html") ? "tv/" : rel;
                byte[] b = download(ORIGIN + "/app/" + sub, 15000);
                if (b != null && b.length > 200
                        && new String(b, 0, Math.min(b.length, 600))
                            .toLowerCase(Locale.US).contains("<html")) {
                    write(file(ctx, "web", key), b);
                }
            }
        });
    }

    /**
     * Reads the trimmed, non-empty lines of the bundle.txt asset once. A missing asset leaves an
     * empty set, which is kept for later calls too.
     */
    private static synchronized Set<String> bundledKeys(Context ctx) {
        if (bundled == null) {
            bundled = new HashSet<String>();
            byte[] m = asset(ctx, "web/bundle.txt"); //manifest of seeded keys
            if (m != null) {
                String[] lines = new String(m).split("\n");
                for (int i = 0; i < lines.length; i++) {
                    String k = lines[i].trim();
                    if (k.length() > 0) bundled.add(k);
                }
            }
        }
        return bundled;
    }

    /**
     * Returns the body only on HTTP 200, capped at 6 MB, and otherwise null. The read timeout is
     * the connect timeout plus 5 s, so it is 13 s for intercept and 20 s for refreshLater.
     */
    static byte[] download(String url, int timeoutMs) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs + 5000);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", UA);
            if (c.getResponseCode() != 200) return null;
            return readAll(c.getInputStream(), 6 * 1024 * 1024);
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * A null body gives a null response, so a missing source lets the WebView load the request
     * itself. The no-store header asks the WebView not to cache the response, and images are sent
     * without a charset.
     */
    private static WebResourceResponse response(String mime, byte[] b) {
        if (b == null) return null;
        Map<String, String> h = new HashMap<String, String>();
        h.put("Cache-Control", "no-store");
        String enc = mime.startsWith("image/") ? null : "UTF-8";
        return new WebResourceResponse(mime, enc, 200, "OK", h, new ByteArrayInputStream(b));
    }

    static String mime(String p) {
        if (p.endsWith(".html"))            return "text/html";
        if (p.endsWith(".js"))              return "application/javascript";
        if (p.endsWith(".css"))             return "text/css";
        if (p.endsWith(".png"))             return "image/png";
        if (p.endsWith(".webmanifest"))     return "application/manifest+json";
        return "application/octet-stream";
    }

    private static File file(Context ctx, String folder, String key) {
        File dir = new File(ctx.getFilesDir(), folder);
        if (!dir.isDirectory()) dir.mkdirs();
        return new File(dir, key.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    static byte[] asset(Context ctx, String path) {
        try { return readAll(ctx.getAssets().open(path), 8 * 1024 * 1024); }
        catch (Throwable t) { return null; }
    }

    private static byte[] read(File f) {
        try { return readAll(new FileInputStream(f), 8 * 1024 * 1024); }
        catch (Throwable t) { return null; }
    }

    /**
     * Writes to a .tmp sibling and then renames it, so a reader of the target name does not see a
     * partly written body. A failed write or rename deletes the temp file.
     */
    private static void write(File f, byte[] b) {
        File tmp = new File(f.getPath() + ".tmp");
        try {
            FileOutputStream o = new FileOutputStream(tmp);
            try { o.write(b); } finally { o.close(); }
            if (!tmp.renameTo(f)) tmp.delete();
        } catch (Throwable t) { tmp.delete(); }
    }

    /**
     * Reads until the end of the stream and throws once the total exceeds limit. The stream is
     * closed in every case.
     */
    private static byte[] readAll(InputStream in, int limit) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > limit) throw new IOException("too large");
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
