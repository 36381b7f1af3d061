package date.nexora.app.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lets the page confirm the running bundle, sync updates, restart onto a
 * staged bundle and install a newer shell APK.
 */
@CapacitorPlugin(name = "NexoraUpdate")
public class UpdatePlugin extends Plugin {

    /**
     * One thread: syncs and install work run one at a time, in order, off the thread that receives
     * plugin calls.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void ready(PluginCall call) {
        try {
            Updates.of(getContext()).confirmed();
            call.resolve();
        } catch (Exception e) {
            // String.valueOf turns a missing message into "null".
            call.reject(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Run a sync on the worker thread and answer with its state and
     * version.
     */
    @PluginMethod
    public void sync(PluginCall call) {
        worker.execute(() -> {
            try {
                Updater.Result result = Updates.of(getContext()).updater.sync();
                JSObject value = new JSObject();
                // Locale.ROOT keeps the lowercase name the same on every device locale.
                value.put("state", result.state.name().toLowerCase(Locale.ROOT));
                value.put("version", result.version);
                call.resolve(value);
            } catch (Exception e) {
                call.reject(String.valueOf(e.getMessage()));
            }
        });
    }

    /**
     * Pick up a staged bundle, if there is one, by recreating the activity.
     */
    @PluginMethod
    public void restart(PluginCall call) {
        try {
            // Read before resolving, so the answer reflects what was staged when restart was
            // asked.
            boolean staged = Updates.of(getContext()).store.pending() > 0;

            Activity activity = getActivity();
            /* Resolve before the activity is recreated. */
            call.resolve();

            if (staged && activity != null) {
                // recreate() runs MainActivity.onCreate again, where the staged bundle gets
                // chosen; with nothing staged the page is left alone.
                activity.runOnUiThread(activity::recreate);
            }
        } catch (Exception e) {
            call.reject(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Make sure the shell APK is at hand, ask for permission to install
     * packages if needed, and hand the APK to the system installer.
     */
    @PluginMethod
    public void installShell(PluginCall call) {
        worker.execute(() -> {
            try {
                // Fails early, before the settings screen is shown, if the APK cannot be had.
                Updates.of(getContext()).updater.shellApk();
            } catch (Exception e) {
                call.reject(String.valueOf(e.getMessage()));
                return;
            }

            if (mayOfferInstalls()) {
                offerInstall(call);
                return;
            }

            Activity home = getActivity();
            if (home == null) {
                call.reject("the app was closed");
                return;
            }

            /* Ask the user to allow installs from this app first. */
            Intent ask = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
            // The settings screen is launched from the UI thread.
            home.runOnUiThread(() -> {
                try {
                    // The string names the callback method below; renaming one breaks the other.
                    startActivityForResult(call, ask, "afterInstallSetting");
                } catch (RuntimeException refused) {
                    /* No such settings screen; try the installer anyway. */
                    offerInstall(call);
                }
            });
        });
    }

    /**
     * Back from the install permission screen.
     */
    @ActivityCallback
    private void afterInstallSetting(PluginCall held, ActivityResult result) {
        // Without a held call there is no one to answer.
        if (held == null) return;

        if (!mayOfferInstalls()) {
            held.reject("installing from this app was not allowed");
            return;
        }

        // Checked again on return, since the user may have left without allowing.
        offerInstall(held);
    }

    /* The per-app install permission exists from Android 8 (API 26) on. */
    private boolean mayOfferInstalls() {
        // Before API 26 there is no per-app permission, so installs count as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || getContext().getPackageManager().canRequestPackageInstalls();
    }

    private void offerInstall(PluginCall call) {
        worker.execute(() -> {
            try {
                Context context = getContext();
                // Fetched again here because this can run after the settings round-trip.
                File apk = Updates.of(context).updater.shellApk();
                // The authority must match the FileProvider this app declares.
                Uri grant = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", apk);

                Intent go = new Intent(Intent.ACTION_VIEW);
                go.setDataAndType(grant, "application/vnd.android.package-archive");
                /* Let the installer read the file through the provider. */
                go.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                getActivity().startActivity(go);
                call.resolve();
            } catch (Exception e) {
                call.reject(String.valueOf(e.getMessage()));
            }
        });
    }

}
