/*
 * Drives the update jobs end to end under Robolectric. One local server per class serves whatever
 * Site last published. Each test prepares the device and publishes 0.1.0-beta.36 for shell
 * 0.1.0-beta.35, signed with the device key. The tests call sync, restart, ready and installShell
 * through androidBridge and check the replies, the files under files/web and the pages the WebView
 * gets.
 */
package date.nexora.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import date.nexora.app.Device;
import date.nexora.app.MainActivity;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The update jobs, from the page's path: androidBridge, NexoraUpdate, window.Capacitor.fromNative. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

    /**
     * Tells the downloaded bundle apart from the built-in "<p>Nexora</p>" page.
     */
    private static final String BUNDLE = "<p>bundle 0.1.0-beta.36</p>";

    /**
     * Static: one folder and one server for the whole class; each publish overwrites the files the
     * server returns.
     */
    private static Site site;

    private PrivateKey key;

    @BeforeClass
    public static void server() throws Exception {
        site = new Site(Files.createTempDirectory("site").toFile());
        // Points the app at the local server through this property. It is set before any activity
        // is built.
        System.setProperty("nexora.update.base", site.serve());
    }

    @Before
    public void device() throws Exception {
        key = Device.prepare();
        // Signed with the device key, so the app accepts it.
        site.publish("0.1.0-beta.36", "0.1.0-beta.35", BUNDLE, key);
        // Starts with installs from this app not allowed, so installShell has to ask for the
        // setting.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @Test
    public void syncStagesASignedRelease() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        String answer = Device.call(activity, "sync");
        assertTrue(answer, answer.contains("\"data\":{\"state\":\"ready\",\"version\":\"0.1.0-beta.36\"}"));
        // The release version code 100036 names the folder the bundle is unpacked into.
        assertTrue(new File(activity.getFilesDir(), "web/100036/index.html").isFile());
    }

    @Test
    public void syncRefusesAManifestSignedByAnotherKey() throws Exception {
        // A fresh key the device does not know; the reply names "signature" and nothing is staged.
        KeyPairGenerator keys = KeyPairGenerator.getInstance("EC");
        keys.initialize(256);
        site.publish("0.1.0-beta.36", "0.1.0-beta.35", BUNDLE, keys.generateKeyPair().getPrivate());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        String answer = Device.call(activity, "sync");
        assertTrue(answer, answer.contains("\"success\":false") && answer.contains("\"message\":\"signature\""));
        assertFalse(new File(activity.getFilesDir(), "web/100036").exists());
    }

    @Test
    public void restartStartsOntoTheStagedBundle() throws Exception {
        MainActivity trial = onTrial().get();

        assertTrue(Device.page(trial, "https://localhost/").contains(BUNDLE));
    }

    @Test
    public void readyMakesTheTrialTheActiveBundle() throws Exception {
        ActivityController<MainActivity> controller = onTrial();
        MainActivity trial = controller.get();
        // A leftover folder, used to check that ready deletes bundles other than the active one.
        File older = new File(trial.getFilesDir(), "web/100030");
        assertTrue(older.mkdirs());

        assertTrue(Device.call(trial, "ready").contains("\"success\":true"));
        // Moves the clock 20 s. After ready, the activity is not replaced and the older folder is
        // gone.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertSame(trial, controller.get());
        assertFalse(older.exists());

        // A recreate still serves the downloaded bundle, showing that ready confirmed it.
        controller.recreate();
        assertTrue(Device.page(controller.get(), "https://localhost/").contains(BUNDLE));
    }

    @Test
    public void aTrialWithoutReadyFallsBackToTheBundledPage() throws Exception {
        ActivityController<MainActivity> controller = onTrial();
        MainActivity trial = controller.get();

        // Without ready, within 20 s the activity is replaced and the built-in page is served
        // again.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertNotSame(trial, controller.get());
        assertTrue(Device.page(controller.get(), "https://localhost/").contains("<p>Nexora</p>"));
    }

    @Test
    public void installShellAsksForTheSettingThenHandsTheApkToTheInstaller() throws Exception {
        // Needs shell 0.1.0-beta.36, above this shell's 0.1.0-beta.35, so installShell has
        // something newer to install.
        site.publish("0.1.0-beta.36", "0.1.0-beta.36", BUNDLE, key);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // send rather than call, because the reply comes only after the settings screen returns.
        String id = Device.send(activity, "installShell");
        Intent ask = settingAsked(activity);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        assertEquals("package:date.nexora.app", ask.getDataString());
        // Allows installs before returning RESULT_OK, since the result code alone is not what the
        // asserted outcome rests on.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);

        assertTrue(Device.answer(activity, id).contains("\"success\":true"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // A content URI from the app's FileProvider under updates/, with a read grant so the
        // installer can open the apk.
        assertEquals("content://date.nexora.app.fileprovider/updates/Nexora-0.1.0-beta.36.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installShellIsRefusedWhenTheSettingStaysOff() throws Exception {
        site.publish("0.1.0-beta.36", "0.1.0-beta.36", BUNDLE, key);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String id = Device.send(activity, "installShell");
        // Cancelled, and installs are still not allowed, so the call is refused.
        shadowOf(activity).receiveResult(settingAsked(activity), Activity.RESULT_CANCELED, null);

        assertTrue(Device.answer(activity, id).contains("\"message\":\"installing from this app was not allowed\""));
    }

    @Test
    public void installShellIsRefusedWhenThisShellMeetsTheRelease() throws Exception {
        // The published release needs only shell 0.1.0-beta.35, which this shell already meets, so
        // no settings screen is asked for.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String id = Device.send(activity, "installShell");

        assertTrue(Device.answer(activity, id).contains("\"message\":\"nothing newer\""));
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    /** The settings screen installShell asks for while installs are not allowed. */
    private static Intent settingAsked(MainActivity activity) throws InterruptedException {
        // The plugin starts the settings screen off the main thread, so this waits until the
        // request appears.
        Device.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Syncs the release, then restarts onto it: the activity is recreated with the bundle on trial. */
    private ActivityController<MainActivity> onTrial() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();
        assertTrue(Device.call(first, "sync").contains("\"state\":\"ready\""));

        // The answer comes first; the recreate right after it sends the old page a pause event.
        Device.send(first, "restart");
        // await does not fail on timeout; the next line does.
        Device.await(() -> controller.get() != first);
        assertNotSame(first, controller.get());
        return controller;
    }
}
