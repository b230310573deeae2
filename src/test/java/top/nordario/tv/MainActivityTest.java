/*
 * Checks MainActivity's behaviour under Robolectric: the start URL and user agent per mode, splash
 * timing, the offline box, link routing, Back handling, the page bridge, renderer crashes and
 * lifecycle forwarding. Each test opens the app through Host. Calling open again rebinds app, web
 * and client to a fresh activity. The main looper only advances when idle is called, so delays are
 * tested by stepping time. Started activities, toasts and evaluated script are read through
 * shadows.
 */
package top.nordario.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Phone start URL; the TV start URL is asserted inline.
     */
    private static final String HOME = "https://nordario.top/app/?source=android";

    private Activity app;
    private WebView web;
    private WebViewClient client;

    /**
     * client is taken from the shadow so that tests can call its callbacks directly, as if the
     * WebView had fired them.
     */
    private void open(boolean tv) throws Exception {
        app = Host.launch(tv).get();
        web = Host.web(app);
        client = shadowOf(web).getWebViewClient();
    }

    private View child(int i) { return Host.root(app).getChildAt(i); }

    private static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    /**
     * Looked up by the name passed to addJavascriptInterface; the cast fails if a different object
     * is registered.
     */
    private MainActivity.Bridge bridge() {
        return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Area51App");
    }

    @Test
    public void startOpensPhoneOrTvHome() throws Exception {
        open(false);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" Area51App/1.7.8"));
        open(true);
        assertEquals("https://nordario.top/app/tv/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" Area51TV/1.7.8"));
    }

    @Test
    public void splashSaysSlowAfter7sAndGoesAfterPageOrAt20s() throws Exception {
        open(false);
        ViewGroup splash = (ViewGroup) child(2);
        assertEquals("Area 51 IPTV", ((TextView) splash.getChildAt(1)).getText().toString());
        // By 7000 ms the status line (child 3) switches to the slow-connection text.
        idle(7000);
        assertEquals("Slow connection, still loading…", ((TextView) splash.getChildAt(3)).getText().toString());
        // Once the page finishes, 600 ms is enough for the splash to be gone.
        client.onPageFinished(web, HOME);
        idle(600);
        assertEquals(View.GONE, splash.getVisibility());
        // A fresh activity, so that the earlier onPageFinished has no effect: still visible at
        // 19000 ms, gone by 20500 ms.
        open(false);
        idle(19000);
        assertEquals(View.VISIBLE, child(2).getVisibility());
        idle(1500);
        assertEquals(View.GONE, child(2).getVisibility());
    }

    @Test
    public void failedLoadShowsOfflineBoxUntilTryAgain() throws Exception {
        open(true);
        ViewGroup box = (ViewGroup) child(1);
        // A load error followed by 600 ms shows the box, hides the splash and focuses the button
        // at index 2, so a TV remote lands on it.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME);
        idle(600);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.GONE, child(2).getVisibility());
        assertEquals("No connection", ((TextView) box.getChildAt(0)).getText().toString());
        assertTrue(box.getChildAt(2).isFocused());
        // A later page finish must not hide the box; only the button does.
        client.onPageFinished(web, HOME);
        assertEquals(View.VISIBLE, box.getVisibility());
        // Clicking hides the box and reloads the TV start URL.
        box.getChildAt(2).performClick();
        assertEquals(View.GONE, box.getVisibility());
        assertEquals("https://nordario.top/app/tv/", shadowOf(web).getLastLoadedUrl());
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME);
        // With the box showing, a single Back finishes the activity, with no double-press prompt.
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void sitePagesStayInsideAndOtherLinksGoToAnotherApp() throws Exception {
        open(false);
        // false means the WebView loads the URL itself: both http and a www host are accepted when
        // the path is under /app/.
        for (String in : new String[]{"https://nordario.top/app/live", "http://www.nordario.top/app/tv/"}) {
            assertFalse(in, client.shouldOverrideUrlLoading(web, in));
        }
        // Another host, an .apk path, /app without its slash, or a non-http scheme each return
        // true and are sent out with the same data string.
        for (String out : new String[]{"https://example.com/app/", "https://nordario.top/app/get.apk",
                "https://nordario.top/app", "ftp://nordario.top/app/"}) {
            assertTrue(out, client.shouldOverrideUrlLoading(web, out));
            assertEquals(out, shadowOf(app).getNextStartedActivity().getDataString());
        }
        // The intent: URL is parsed. Its component and selector are dropped and BROWSABLE is
        // added, so a page cannot target a specific component.
        assertTrue(client.shouldOverrideUrlLoading(web,
                "intent://scan/#Intent;scheme=zxing;component=a.b/.C;SEL;action=x;end"));
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals("zxing://scan/", it.getDataString());
        assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(it.getComponent());
        assertNull(it.getSelector());

        // Makes startActivity fail when nothing resolves, so the toast path runs; the message
        // differs between phone and TV.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(web, "https://example.com/");
        assertEquals("No app on this device can open this link.", ShadowToast.getTextOfLatestToast());
        open(true);
        client.shouldOverrideUrlLoading(web, "https://example.com/");
        assertEquals("Please open this on your phone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksThePageThenHistoryThenTwice() throws Exception {
        open(false);
        idle(5000);   // a device that has been up a while
        ShadowWebView sw = shadowOf(web);
        // Back first evaluates the page hook. A reply of "\"1\"" means the page handled it and
        // nothing else happens.
        app.onBackPressed();
        assertTrue(sw.getLastEvaluatedJavascript().contains("window.a51Back"));
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        sw.setCanGoBack(true);
        app.onBackPressed();
        // With "\"0\"" and history available, the WebView goes back once, with no toast.
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertEquals(1, sw.getGoBackInvocations());
        assertNull(ShadowToast.getTextOfLatestToast());
        sw.setCanGoBack(false);
        // With no history, the first Back only toasts; a second Back 2000 ms later still counts as
        // the second press and finishes.
        app.onBackPressed();
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isFinishing());
        idle(2000);
        app.onBackPressed();
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(app.isFinishing());
    }

    @Test
    public void tvMenuKeyCallsThePageBackHook() throws Exception {
        open(true);
        // On TV, Menu key-up evaluates the same hook expression as Back.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals("window.a51Back && window.a51Back()", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void bridgeReportsVersionTvAndDeviceId() throws Exception {
        open(true);
        assertEquals("1.7.8", bridge().version());
        assertTrue(bridge().isTv());
        android.content.ContentResolver cr = app.getContentResolver();
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Expected id: "a-" followed by hex of the first 16 bytes of the SHA-256 of the fixed
        // prefix, "|" and ANDROID_ID, giving 34 characters.
        byte[] d = MessageDigest.getInstance("SHA-256").digest("area51-iptv|0123456789abcdef".getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder("a-");
        for (int i = 0; i < 16; i++) hex.append(String.format("%02x", d[i]));
        assertEquals(hex.toString(), bridge().deviceId());
        // null, a short value and this specific value each yield an empty id.
        for (String bad : new String[]{null, "abc", "9774d56d682e549c"}) {
            Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, bad);
            assertEquals("", bridge().deviceId());
        }
    }

    @Test
    public void playOpensThePlayerWithClampedIndexOrNothing() throws Exception {
        open(true);
        // Three names and two URLs are trimmed to two each, and index 7 is clamped to the last, 1.
        // The tv flag follows the mode and vod is passed through.
        bridge().play("{\"names\":[\"A\",\"B\",\"C\"],\"urls\":[\"u1\",\"u2\"],\"index\":7,\"vod\":true}");
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(VlcPlayerActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(2, it.getStringArrayExtra("names").length);
        assertEquals("u2", it.getStringArrayExtra("urls")[1]);
        assertEquals(1, it.getIntExtra("index", -1));
        assertTrue(it.getBooleanExtra("tv", false));
        assertTrue(it.getBooleanExtra("vod", false));
        // A negative index is clamped to 0.
        bridge().play("{\"names\":[\"A\"],\"urls\":[\"u1\"],\"index\":-1}");
        assertEquals(0, shadowOf(app).getNextStartedActivity().getIntExtra("index", -1));
        // An empty names list starts nothing.
        bridge().play("{\"names\":[],\"urls\":[\"u1\"]}");
        assertNull(shadowOf(app).getNextStartedActivity());
        // Unparseable JSON shows a toast instead of throwing into the page.
        bridge().play("{bad");
        assertEquals("This video could not be opened.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void crashedRendererIsDroppedAndTheActivityRecreated() throws Exception {
        ActivityController<? extends Activity> c = Host.launch(false);
        app = c.get();
        web = Host.web(app);
        // Returning true marks the crash as handled; the WebView is detached and destroyed before
        // recreation.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
        assertNull(web.getParent());
        assertTrue(shadowOf(web).wasDestroyCalled());
        // Recreation is posted, so it only runs once the looper idles; afterwards the controller
        // holds a new activity showing HOME.
        idle(0);
        Activity again = c.get();
        assertTrue(again != app);
        assertEquals(HOME, shadowOf(Host.web(again)).getLastLoadedUrl());
    }

    @Test
    public void lifecycleReachesTheWebView() throws Exception {
        ActivityController<? extends Activity> c = Host.launch(false);
        web = Host.web(c.get());
        // A history entry gives saveState something to write; the key found in the bundle shows
        // that the activity's state saving reached the WebView.
        shadowOf(web).pushEntryToHistory(HOME);
        c.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        c.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        Bundle out = new Bundle();
        c.saveInstanceState(out);
        assertTrue(out.containsKey("ShadowWebView.History"));
    }
}
