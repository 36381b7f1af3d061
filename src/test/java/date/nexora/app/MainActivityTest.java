package date.nexora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;
import com.getcapacitor.Bridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before each activity is built, so every test sees the WebView package and signature and
     * no Updates left by an earlier test.
     */
    @Before
    public void device() throws Exception {
        Device.prepare();
    }

    @Test
    public void startServesTheBundledPageThroughTheBridge() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();

        assertNotNull(bridge.getPlugin("NexoraUpdate"));
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // "<p>Nexora</p>" marks the page shipped in the app, as opposed to a downloaded bundle.
        assertTrue(Device.page(activity, "https://localhost/").contains("<p>Nexora</p>"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(100, bridge.getWebView().getSettings().getTextZoom());
    }

    @Test
    public void backWalksTheHistoryThenFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.getBridge().getWebView();
        // Two history entries: the first back goes to the earlier entry and keeps the activity
        // alive. The second finds no earlier entry and finishes the activity.
        shadowOf(web).pushEntryToHistory("https://localhost/");
        shadowOf(web).pushEntryToHistory("https://localhost/second");

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("https://localhost/", web.getUrl());
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseFlushesCookies() {
        // An array, because the anonymous class below can only capture effectively final locals
        // but must count.
        int[] flushes = {0};
        // Replaces the cookie manager the shadow hands out with one that counts flush calls. It is
        // set before the activity is built so the activity gets this instance.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public void flush() {
                flushes[0]++;
            }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        controller.pause();
        // setup runs through resume without flushing, so exactly one flush shows it comes from
        // pause.
        assertEquals(1, flushes[0]);
    }
}
