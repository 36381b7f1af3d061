/*
 * Sets up the app's Capacitor activity, asking the updater before the bridge is built which
 * downloaded bundle folder to serve. It then keeps WebView cookies, pins text zoom and sends the
 * back button through the WebView's history. Updates.watch in onCreate is paired with
 * Updates.unwatch in onDestroy.
 */
package date.nexora.app;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.ServerPath;

import date.nexora.app.update.UpdatePlugin;
import date.nexora.app.update.Updates;

import java.io.File;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(UpdatePlugin.class);
        /* Must run before super: it hands back the bundle folder to serve,
         * or null to serve the bundled assets. */
        File version = Updates.start(this);
        if (version != null) {
            bridgeBuilder.setServerPath(new ServerPath(
                ServerPath.PathType.BASE_PATH, version.getPath()));
        }
        // The bridge and its WebView exist only after this call, so every getBridge() use below
        // must follow it.
        super.onCreate(savedInstanceState);
        Updates.watch(this);

        // Keep cookies so sessions survive an app restart.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(getBridge().getWebView(), true);

        // Keep text at 100% regardless of the system font size.
        WebView webView = getBridge().getWebView();
        WebSettings settings = webView.getSettings();
        settings.setTextZoom(100);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getBridge().getWebView();
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Disabling this callback first lets the dispatcher fall through to the
                    // default back handling instead of calling back into this method; re-enabling
                    // keeps later presses routed here.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes cookies to storage on each pause, so a process killed in the background still
        // keeps its sessions.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onDestroy() {
        // Undoes the watch started in onCreate before the activity is torn down.
        Updates.unwatch();
        super.onDestroy();
    }
}
