package top.nordario.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensPhoneOrTvHome() throws Exception {
        WebView phone = Host.web(Host.launch(false).get());
        assertEquals("https://nordario.top/app/?source=android", shadowOf(phone).getLastLoadedUrl());
        assertTrue(phone.getSettings().getUserAgentString().endsWith(" Area51App/1.7.8"));
        WebView tv = Host.web(Host.launch(true).get());
        assertEquals("https://nordario.top/app/tv/", shadowOf(tv).getLastLoadedUrl());
        assertTrue(tv.getSettings().getUserAgentString().endsWith(" Area51TV/1.7.8"));
    }
}
