/*
 * Starts the app the way a launcher would, under Robolectric. It sets the UI mode to TV or normal,
 * resolves the package's launch intent, loads the activity class that intent names, and drives it
 * through setup. root and web then walk the view tree. They assume the content frame's first child
 * is a container whose first child is the WebView.
 */
package top.nordario.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: does the host's part, opening the app from the launcher as Android does. */
final class Host {
    private Host() {}

    /**
     * Returns the controller rather than the activity, so that tests can later pause, resume, save
     * state or see a recreated instance.
     */
    static ActivityController<? extends Activity> launch(boolean tv) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The mode is set before the activity is built, so its creation already sees TV or normal.
        shadowOf((UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(
                tv ? Configuration.UI_MODE_TYPE_TELEVISION : Configuration.UI_MODE_TYPE_NORMAL);
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> start =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(start, launcher).setup();
    }

    static ViewGroup root(Activity a) {
        // The cast expects a ViewGroup at index 0 of the content frame; tests read its children by
        // index (0 WebView, 1 offline box, 2 splash).
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(Activity a) {
        return (WebView) root(a).getChildAt(0);
    }
}
