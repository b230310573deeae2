/*
 * Opens the app once from the launcher and prints what it shows: the loaded URL, the user agent,
 * whether a logo is present, and the splash texts. It then advances the clock by seven seconds and
 * prints the splash status line again.
 */
package top.nordario.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


/**
 * The start: opens the app from the launcher, on a phone or with -Dtv=true on a TV, and prints
 * what it shows. Run with `mvn -q test -Dtest=Launch [-Dtv=true]`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only when the system property "tv" is set to "true"; unset
        // means phone.
        Activity app = Host.launch(Boolean.getBoolean("tv")).get();
        WebView web = Host.web(app);
        ViewGroup splash = (ViewGroup) Host.root(app).getChildAt(2);
        System.out.println("Loaded:     " + shadowOf(web).getLastLoadedUrl());
        System.out.println("User agent: " + web.getSettings().getUserAgentString());
        // Prints true when the splash's first child is an ImageView.
        System.out.println("Logo shown: " + (splash.getChildAt(0) instanceof ImageView));
        System.out.println("Splash:     " + ((TextView) splash.getChildAt(1)).getText()
                + " / " + ((TextView) splash.getChildAt(3)).getText());
        // Runs the main-looper tasks due within the next seven seconds, so delayed splash updates
        // to child 3 take effect.
        ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("After 7 s:  " + ((TextView) splash.getChildAt(3)).getText());
    }
}
