/*
 * Shows the web app in a full-window WebView and chooses a TV or phone start page and user-agent
 * suffix from detectTv at startup. Page loads run through Client, which keeps in-scope site URLs
 * in the WebView, hands all other links to other apps through openOutside, and serves shell files
 * through WebCache. The same WebCache hook is installed for service worker requests. A splash
 * overlay covers the page until the first page finishes or a 20 second timer fires, and load
 * errors show an error overlay with a retry button. Page scripts reach native code through Bridge,
 * and the Back and Menu keys are first offered to the page's a51Back function.
 */
package top.nordario.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.content.pm.ActivityInfo;
import android.util.TypedValue;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Appended to the user agent and returned by Bridge.version, so the page can tell which native
     * build it runs in.
     */
    static final String VERSION    = "1.7.8";

    static final String PHONE_HOME = "https://nordario.top/app/?source=android";

    static final String TV_HOME    = "https://nordario.top/app/tv/";

    /**
     * keepInside accepts this host either bare or with a www prefix.
     */
    static final String SITE_HOST = "nordario.top";

    /**
     * Set to null after the render process dies, until recreate builds a new one, so each
     * lifecycle and key handler checks it before use.
     */
    private WebView web;

    private LinearLayout splash, errorBox;
    private TextView splashMsg;
    private final Handler handler = new Handler();
    /**
     * Posted 7 seconds after onCreate to update the splash text; hideSplash cancels it.
     */
    private final Runnable slow = new Runnable() {
        @Override public void run() {
            if (splashMsg != null) splashMsg.setText("Slow connection, still loading…");
        }
    };
    /**
     * Posted 20 seconds after onCreate so the splash goes away even if onPageFinished never
     * arrives. It is also posted 200 ms after each finished page.
     */
    private final Runnable hideSplashNow = new Runnable() {
        @Override public void run() { hideSplash(); }
    };

    /**
     * Set by onReceivedError and cleared only by the retry button, so the onPageFinished that
     * follows an error does not hide the error overlay that was just shown.
     */
    private boolean pageFailed = false;

    private boolean isTv = false;

    /**
     * elapsedRealtime of the last Back press that neither the page nor history handled; a second
     * such press within 2500 ms exits.
     */
    private long lastBack = 0;

    /**
     * Reports a TV when the UI mode is television or the package manager has the leanback feature
     * or one vendor TV feature. Any exception falls back to phone mode.
     */
    private boolean detectTv() {
        try {
            UiModeManager um = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
            PackageManager pm = getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || pm.hasSystemFeature("amazon.hardware.fire_tv");
        } catch (Exception e) { return false; }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Runs first because the window flags, orientation and start URL below all depend on it.
        isTv = detectTv();
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (isTv) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(Color.rgb(11, 26, 61));
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.rgb(11, 26, 61)));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(11, 26, 61));
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(11, 26, 61));
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);

        WebSettings s = web.getSettings();

        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);

        s.setMediaPlaybackRequiresUserGesture(false);

        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setAllowFileAccess(false);

        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // The suffix tells the site which shell it runs in and which version, for example a TV tag
        // followed by /1.7.8.
        s.setUserAgentString(s.getUserAgentString() + (isTv ? " Area51TV/" + VERSION : " Area51App/" + VERSION));

        // Page scripts can call Bridge's JavascriptInterface methods through the global object
        // with this name.
        web.addJavascriptInterface(new Bridge(), "Area51App");

        web.setWebChromeClient(new WebChromeClient());

        web.setWebViewClient(new Client());

        // Runs before the first load, so a version change clears old cached shell files before
        // intercept can serve them.
        WebCache.init(this);
        // Service worker fetches go through ServiceWorkerClient rather than Client, so they get
        // the same WebCache hook. Platforms without the controller, and any failure here, are
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
                    @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest req) {

                        return WebCache.intercept(getApplicationContext(), req.getUrl(), req.getMethod());
                    }
                });
            } catch (Throwable ignored) {}
        }

        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the WebView and before the splash, so in the FrameLayout the splash is drawn
        // over the error box, which is drawn over the page.
        errorBox = buildErrorBox();
        root.addView(errorBox, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        errorBox.setVisibility(View.GONE);

        splash = buildSplash();
        root.addView(splash, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        handler.postDelayed(slow, 7000);
        handler.postDelayed(hideSplashNow, 20000);

        setContentView(root);
        web.loadUrl(isTv ? TV_HOME : PHONE_HOME);
        web.requestFocus();
    }

    /**
     * Builds the startup overlay: the launcher icon when a drawable of that name exists, the app
     * label, a spinner, and a status line kept in splashMsg. It is clickable so that taps do not
     * reach the WebView underneath.
     */
    private LinearLayout buildSplash() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.rgb(11, 26, 61));
        box.setClickable(true);

        // Sizes below are dp times density; for example, 112 dp at density 2.0 gives a 224 px
        // logo.
        float d = getResources().getDisplayMetrics().density;

        try {
            int resId = getResources().getIdentifier("ic_launcher", "drawable", getPackageName());
            if (resId != 0) {
                ImageView logo = new ImageView(this);
                logo.setImageResource(resId);
                box.addView(logo, new LinearLayout.LayoutParams((int) (112 * d), (int) (112 * d)));
            }
        } catch (Throwable ignored) {}
        TextView title = new TextView(this);
        title.setText(getApplicationInfo().loadLabel(getPackageManager()));
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, (int) (18 * d), 0, (int) (22 * d));
        box.addView(title);
        ProgressBar pb = new ProgressBar(this);
        pb.setIndeterminate(true);
        box.addView(pb, new LinearLayout.LayoutParams((int) (44 * d), (int) (44 * d)));
        splashMsg = new TextView(this);
        splashMsg.setText("Loading…");
        splashMsg.setTextColor(Color.rgb(185, 196, 228));
        splashMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        splashMsg.setGravity(Gravity.CENTER);
        splashMsg.setPadding((int) (24 * d), (int) (16 * d), (int) (24 * d), 0);
        box.addView(splashMsg);
        return box;
    }

    /**
     * Cancels both timers first so neither fires later. It fades out over 250 ms and only then
     * sets GONE, so calls made after the fade has ended do nothing.
     */
    private void hideSplash() {
        handler.removeCallbacks(slow);
        handler.removeCallbacks(hideSplashNow);
        if (splash != null && splash.getVisibility() == View.VISIBLE) {
            final View s = splash;
            s.animate().alpha(0f).setDuration(250).withEndAction(new Runnable() {
                @Override public void run() { s.setVisibility(View.GONE); }
            }).start();
        }
    }

    /**
     * The retry button must stay the third child, because onReceivedError focuses getChildAt(2).
     */
    private LinearLayout buildErrorBox() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.rgb(11, 26, 61));
        box.setPadding(40, 40, 40, 40);

        TextView h = new TextView(this);
        h.setText("No connection");
        h.setTextColor(Color.WHITE);
        h.setTypeface(Typeface.DEFAULT_BOLD);
        h.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        h.setGravity(Gravity.CENTER);

        TextView p = new TextView(this);
        p.setText("Area 51 IPTV could not reach the internet.\nCheck your connection and try again.");
        p.setTextColor(Color.rgb(185, 196, 228));
        p.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        p.setGravity(Gravity.CENTER);
        p.setPadding(0, 24, 0, 36);

        Button retry = new Button(this);
        retry.setText("Try Again");
        retry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clears the failure flag before reloading, so the next onPageFinished can hide
                // the overlay again.
                pageFailed = false;
                errorBox.setVisibility(View.GONE);
                web.loadUrl(isTv ? TV_HOME : PHONE_HOME);
                web.requestFocus();
            }
        });

        box.addView(h);
        box.addView(p);
        box.addView(retry);
        return box;
    }

    /**
     * Returns true only for http or https links to the site host or its www form whose path starts
     * with /app/ and does not end in .apk. For example, /app/tv/ stays in the WebView, while
     * /app/x.apk and /other/ go to openOutside. Scheme and host are compared case-insensitively.
     */
    private boolean keepInside(Uri u) {
        if (u == null || u.getHost() == null || u.getScheme() == null) return false;
        String scheme = u.getScheme().toLowerCase();
        String host   = u.getHost().toLowerCase();
        if (!(scheme.equals("https") || scheme.equals("http"))) return false;
        if (!(host.equals(SITE_HOST) || host.equals("www." + SITE_HOST))) return false;

        // A null path becomes empty, which fails the /app/ test and sends the link outside.
        String path = (u.getPath() == null) ? "" : u.getPath();
        if (path.endsWith(".apk")) return false;
        return path.startsWith("/app/");
    }

    /**
     * An intent: URI is parsed into an Intent limited to browsable targets, with its explicit
     * component and selector removed. Any other URL becomes a plain VIEW intent. If no app can
     * handle it, a toast suited to the device is shown; parse and other errors show a generic
     * toast.
     */
    private void openOutside(String url) {
        try {
            Intent it;
            if (url.startsWith("intent:")) {
                it = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                it.setComponent(null);
                it.setSelector(null);
            } else {
                it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            startActivity(it);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, isTv ? "Please open this on your phone." : "No app on this device can open this link.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "This link could not be opened.", Toast.LENGTH_SHORT).show();
        }
    }

    private class Client extends WebViewClient {

        /**
         * Every page request is offered to WebCache; a null result lets the WebView fetch the
         * request normally.
         */
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            return WebCache.intercept(getApplicationContext(), req.getUrl(), req.getMethod());
        }

        /**
         * Returning false keeps the navigation in the WebView; returning true means it was handed
         * to another app.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (keepInside(Uri.parse(url))) return false;
            openOutside(url);
            return true;
        }
        /**
         * Hides the splash at once, shows the error overlay over the page, and focuses the retry
         * button so a remote's select key can press it.
         */
        @Override public void onReceivedError(WebView view, int code, String desc, String failingUrl) {
            pageFailed = true;
            hideSplash();
            errorBox.setVisibility(View.VISIBLE);
            View b = errorBox.getChildAt(2);
            if (b != null) b.requestFocus();
        }
        @Override public void onPageFinished(WebView view, String url) {
            if (!pageFailed) errorBox.setVisibility(View.GONE);
            // Hides the splash 200 ms later. hideSplash then removes every pending copy of the
            // runnable, including the 20 second fallback.
            handler.postDelayed(hideSplashNow, 200);
        }

        /**
         * Detaches and destroys the dead WebView, sets web to null so the handlers skip it, and
         * recreates the activity to build a new one. Returning true tells the WebView the app has
         * handled the loss, so the app process is not killed.
         */
        @Override public boolean onRenderProcessGone(final WebView view, RenderProcessGoneDetail detail) {

            try { ((ViewGroup) view.getParent()).removeView(view); view.destroy(); }
            catch (Throwable ignored) {}
            web = null;
            recreate();
            return true;
        }
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, not the UI thread, which is
     * why play posts its work with runOnUiThread.
     */
    public class Bridge {
        @JavascriptInterface
        public String version() { return VERSION; }

        @JavascriptInterface
        public boolean isTv() { return isTv; }

        /**
         * Hashes ANDROID_ID with SHA-256 behind a fixed prefix and returns "a-" plus the first 16
         * digest bytes as 32 lowercase hex characters, 34 characters in all. A missing ID, an ID
         * shorter than 4 characters, one specific fixed value, or any exception yields an empty
         * string.
         */
        @JavascriptInterface
        public String deviceId() {
            try {
                String aid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if (aid == null || aid.length() < 4 || "9774d56d682e549c".equals(aid)) return "";
                byte[] d = MessageDigest.getInstance("SHA-256").digest(("area51-iptv|" + aid).getBytes("UTF-8"));
                StringBuilder sb = new StringBuilder("a-");
                for (int i = 0; i < 16; i++) sb.append(String.format(Locale.US, "%02x", d[i]));
                return sb.toString();
            } catch (Exception e) { return ""; }
        }

        /**
         * Expects JSON with parallel names and urls arrays plus an optional index and vod. Only
         * the first min of the two lengths is used, so 3 names and 5 urls give 3 channels. The
         * index is clamped to 0..n-1, so index 9 with n = 3 starts at 2. Empty arrays do nothing,
         * and malformed JSON shows a toast.
         */
        @JavascriptInterface
        public void play(final String json) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        JSONObject o   = new JSONObject(json);
                        JSONArray names = o.getJSONArray("names");
                        JSONArray urls  = o.getJSONArray("urls");
                        int n = Math.min(names.length(), urls.length());
                        if (n == 0) return;
                        String[] nm = new String[n];
                        String[] uu = new String[n];
                        for (int i = 0; i < n; i++) {
                            // Entries that are missing or null become "Channel" for names and an
                            // empty string for URLs.
                            nm[i] = names.optString(i, "Channel");
                            uu[i] = urls.optString(i, "");
                        }
                        Intent it = new Intent(MainActivity.this, VlcPlayerActivity.class);
                        it.putExtra("names", nm);
                        it.putExtra("urls", uu);
                        int idx = o.optInt("index", 0);
                        it.putExtra("index", Math.max(0, Math.min(n - 1, idx)));
                        it.putExtra("tv", isTv);
                        it.putExtra("vod", o.optBoolean("vod", false));
                        startActivity(it);
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "This video could not be opened.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // While the error overlay is showing there is no page to navigate, so Back exits at once.
        if (errorBox.getVisibility() == View.VISIBLE) { finish(); return; }
        if (web == null) return;
        // The page's a51Back gets the first chance to handle Back. evaluateJavascript delivers its
        // result as a JSON string, so a handled press arrives as the quoted "1".
        web.evaluateJavascript("(window.a51Back && window.a51Back()) ? '1' : '0'", new ValueCallback<String>() {
            @Override public void onReceiveValue(String v) {
                if ("\"1\"".equals(v)) return;
                // If the page did not handle Back, WebView history comes next; after that, two
                // presses within 2500 ms are needed to finish.
                if (web != null && web.canGoBack()) { web.goBack(); return; }
                long now = SystemClock.elapsedRealtime();
                if (now - lastBack < 2500) finish();
                else { lastBack = now; Toast.makeText(MainActivity.this, "Press Back again to exit", Toast.LENGTH_SHORT).show(); }
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {

        // On TVs, releasing the Menu key calls the page's a51Back and ignores its result. Only the
        // key-up is consumed; the key-down still goes through default dispatch.
        if (isTv && web != null && e.getKeyCode() == KeyEvent.KEYCODE_MENU
                && e.getAction() == KeyEvent.ACTION_UP) {
            web.evaluateJavascript("window.a51Back && window.a51Back()", null);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Stores the WebView's back-forward state in the outgoing bundle.
        if (web != null) web.saveState(out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) { web.onResume(); web.requestFocus(); }
    }

    @Override
    protected void onPause() {
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes pending splash timers so they cannot run against views after the activity is
        // destroyed.
        handler.removeCallbacks(slow);
        handler.removeCallbacks(hideSplashNow);
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
