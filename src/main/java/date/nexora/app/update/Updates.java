package date.nexora.app.update;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import date.nexora.app.BuildConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * The updatable interface, as the rest of the app sees it.
 */
public final class Updates {

    private static final String TAG = "NexoraUpdate";

    // How long a new interface on trial has to confirm that it started.
    private static final long TRIAL_MILLIS = 20_000;

    private static Updates instance;

    final BundleStore store;

    final Updater updater;

    private final Handler main = new Handler(Looper.getMainLooper());

    private Runnable watchdog;

    private Updates(Context context) throws Exception {
        var packages = context.getPackageManager();
        // From API 28, signing certificates replace the older signatures flag. signers() reads
        // whichever of the two was requested here.
        var flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        var installed = packages.getPackageInfo(context.getPackageName(), flags);

        // The long version code is narrowed to int, keeping only its low 32 bits. It serves as the
        // shell number the manifest is checked against.
        var shell = (int) PackageInfoCompat.getLongVersionCode(installed);
        var downloads = new File(context.getCacheDir(), "updates");

        // clear out whatever a previous run left behind
        Unpacker.delete(downloads);

        store = new BundleStore(new File(context.getFilesDir(), "web"), shell);
        // The system property points a run on a test machine at another update host.
        var host = System.getProperty("nexora.update.base", BuildConfig.UPDATE_BASE);
        updater = new Updater(store, downloads, shell, signers(installed), new HttpSource(host));
    }

    /**
     * The application context is kept so that the singleton holds no activity. It is created at
     * most once, under the class lock.
     */
    synchronized static Updates of(Context context) throws Exception {
        if (instance == null)
            instance = new Updates(context.getApplicationContext());

        return instance;
    }

    /**
     * Where the page has been installed inside the app, or <code>null</code> if
     * it cannot be opened from there.
     */
    public static File start(Context context) {
        // LinkageError is caught too, so a missing or broken class only costs the in-app page.
        try {
            return of(context).store.start();
        } catch (Exception | LinkageError e) {
            // the feature failing must never come between the user and the app
            Log.e(TAG, "opening the interface inside the app", e);
            return null;
        }
    }

    /**
     * Watches whether the interface on trial confirms that it started, and
     * recreates the activity to go back when it does not in time.
     */
    public static void watch(Activity activity) {
        try {
            of(activity).watchTrial(activity);
        } catch (Exception | LinkageError e) {
            Log.e(TAG, "no watch over the new interface", e);
        }
    }

    /**
     * Stops watching the interface on trial.
     */
    public static synchronized void unwatch() {
        if (instance != null)
            instance.stopWatching();
    }

    private void watchTrial(Activity activity) {
        stopWatching();

        if (!store.onTrial())
            return;

        // The watchdog clears itself first, so stopWatching() will not try to remove a callback
        // that already ran. If the failure cannot be recorded, the activity is still recreated.
        watchdog = () -> {
            watchdog = null;
            var keep = false;
            try {
                keep = store.failTrial();
            } catch (IOException e) {
                Log.e(TAG, "could not record the failed interface", e);
                keep = true;
            }
            if (keep) {
                Log.w(TAG, "the new interface did not start; going back");
                activity.recreate();
            }
        };

        // The trial has 20 000 ms, that is 20 seconds, to confirm before the watchdog fires.
        main.postDelayed(watchdog, TRIAL_MILLIS);
    }

    private void stopWatching() {
        if (watchdog != null)
            main.removeCallbacks(watchdog);
        watchdog = null;
    }

    /*
     * Marks the interface on trial as working and stops the watchdog.
     */
    void confirmed() throws IOException {
        store.confirm();
        // The store is updated on the calling thread. The watchdog is cleared on the main looper,
        // the same thread that runs it.
        main.post(this::stopWatching);
    }

    private static List<PublicKey> signers(PackageInfo installed) throws Exception {
        var signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.signingInfo.getApkContentsSigners() : installed.signatures;

        var factory = CertificateFactory.getInstance("X.509");
        List<PublicKey> keys = new ArrayList<PublicKey>();

        // A manifest signed by the key of any one of the app's signing certificates is accepted.
        for (var signature : signatures)
            keys.add(factory.generateCertificate(new ByteArrayInputStream(signature.toByteArray())).getPublicKey());

        return keys;
    }
}
