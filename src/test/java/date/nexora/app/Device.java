/*
 * Gives Robolectric tests the device state the app expects and a way to act as the page. Call
 * prepare before building an activity. It sets the WebView package and the app's signing
 * certificate, and clears the Updates singleton. It returns the key behind that certificate, which
 * signer creates once with keytool and caches. page asks the bridge's WebViewClient for a URL.
 * send posts a plugin call to the androidBridge interface. answer and await pump the main looper
 * until the WebView has evaluated the reply carrying that call's id.
 */
package date.nexora.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import date.nexora.app.update.Updates;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * What a device would know, set on Robolectric's shadows by the run, and the page's way into the app:
 * the WebView's requests and the androidBridge interface its JavaScript calls.
 */
public final class Device {

    /**
     * The keytool store password, also used to load the store and to read the key entry; all three
     * must match because PKCS12 protects the key with the store password.
     */
    private static final char[] PASSWORD = "password".toCharArray();

    /**
     * Cached for the whole run, so every test signs with the same key and certificate and keytool
     * runs only once.
     */
    private static KeyStore.PrivateKeyEntry signer;

    /**
     * Only ever incremented, so callback ids keep rising across tests in a run and a reply left
     * from an earlier call never matches a new id.
     */
    private static int calls;

    private Device() {}

    /**
     * Installs a WebView, gives the app a signing certificate and drops the Updates an earlier test
     * left behind. Returns the key of that certificate.
     */
    public static PrivateKey prepare() throws Exception {
        // Makes the current WebView package known, with a major version of 130, to code that asks
        // for it.
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webview);

        SigningInfo signing = new SigningInfo();
        // getInternalMutablePackageInfo edits the record the PackageManager hands out for
        // date.nexora.app, so the app sees this test certificate as its signer.
        shadowOf(signing).setSignatures(new Signature[] {new Signature(signer().getCertificate().getEncoded())});
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo("date.nexora.app").signingInfo = signing;

        // Robolectric keeps static fields between tests; each test starts with a new process.
        Field instance = Updates.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Tests sign manifests with this key; UpdateJobsTest shows a manifest signed by any other
        // key is refused.
        return signer().getPrivateKey();
    }

    /** A throwaway EC key and its self-signed certificate, made once by the JDK's keytool. */
    private static synchronized KeyStore.PrivateKeyEntry signer() throws Exception {
        // Synchronized, so two threads arriving together cannot both run keytool against the same
        // file.
        if (signer == null) {
            // The process id keeps parallel test JVMs from sharing one store; deleteOnExit removes
            // the file when this JVM ends.
            File store = new File(System.getProperty("java.io.tmpdir"), "nexora-signer-" + ProcessHandle.current().pid() + ".p12");
            store.deleteOnExit();
            // Uses keytool from the JDK running the tests. It generates a P-256 EC key and a
            // self-signed certificate under the alias app, and inheritIO shows keytool's output in
            // the test log.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=test", "-alias", "app", "-storetype",
                "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
            // Fails on a nonzero exit before any attempt to load a store that may not exist.
            assertEquals(0, keytool.waitFor());
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, PASSWORD);
            }
            // The cast holds because -genkeypair always writes a private-key entry.
            signer = (KeyStore.PrivateKeyEntry) keys.getEntry("app", new KeyStore.PasswordProtection(PASSWORD));
        }
        return signer;
    }

    /** What the bridge's own WebViewClient answers the WebView for {@code url}. */
    public static String page(MainActivity activity, String url) throws IOException {
        WebView web = activity.getBridge().getWebView();
        // A dynamic proxy answers only the three request methods the client needs; every other
        // method, such as isForMainFrame or hasGesture, returns false.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(Device.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                case "getUrl" -> Uri.parse(url);
                case "getMethod" -> "GET";
                case "getRequestHeaders" -> Map.of();
                default -> false;
            });
        // If the client does not intercept the URL it returns null, and getData then throws
        // NullPointerException. The whole body is read as UTF-8 and the stream is closed.
        try (InputStream body = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request).getData()) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Calls NexoraUpdate as the page's JavaScript does; returns the callback id. */
    public static String send(MainActivity activity, String method) {
        // Pre-increment, so the first id of a run is "1".
        String id = Integer.toString(++calls);
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"NexoraUpdate\",\"methodName\":\"" + method
                + "\",\"options\":{}}");
        return id;
    }

    /** The answer the page gets for call {@code id}, as evaluated in the WebView. */
    public static String answer(MainActivity activity, String id) throws InterruptedException {
        ShadowWebView web = shadowOf(activity.getBridge().getWebView());
        // String.valueOf turns "nothing evaluated yet" (null) into the text null. Only the last
        // evaluated script is checked, so a later evaluation that lands before a check hides the
        // reply. await does not fail on timeout; answer then returns whatever ran last, and the
        // caller's assertion fails.
        await(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains("\"callbackId\":\"" + id + "\""));
        return web.getLastEvaluatedJavascript();
    }

    /**
     * Only for methods that reply without further input. installShell waits for a settings result,
     * so tests call send and answer separately for it.
     */
    public static String call(MainActivity activity, String method) throws InterruptedException {
        return answer(activity, send(activity, method));
    }

    /**
     * Runs the main looper until {@code done}: the plugin works on Capacitor's thread and its own
     * worker, and posts back to the main looper. Robolectric's clock does not move meanwhile.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep, which is about 10 s of real time. The sleep lets
        // the plugin's background threads run. idleMainLooper runs only tasks due at the current
        // Robolectric time, so delayed posts wait for a test to advance the clock itself.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
