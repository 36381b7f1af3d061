/*
 * Exercises BundleStore on a temporary folder with shell code 100035. start returns the bundle
 * folder to serve, or null for the page built into the app. staging and stage hand over a built
 * bundle, confirm keeps the one on trial, and failed reports a bundle that was dropped. Older
 * bundles are deleted from disk.
 */
package date.nexora.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundleStoreTest {

    /**
     * ReleaseTest shows this is Release.versionCode("0.1.0-beta.35").
     */
    private static final int SHELL = 100035;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aTrialGetsTwoStartsToBeConfirmed() throws Exception {
        File root = tmp.getRoot();
        BundleStore store = new BundleStore(root, SHELL);
        // A fresh store with nothing staged serves the built-in page.
        assertNull(store.start());
        stage(store, 100036);

        // Trace: the first start takes staged 100036 on trial, and a second start still serves it.
        // Without confirm, the third returns null, failed() gives 100036 and its folder is gone.
        assertEquals(new File(root, "100036"), store.start());
        assertTrue(store.onTrial());
        assertEquals(new File(root, "100036"), store.start());
        assertNull(store.start());
        assertEquals(100036, store.failed());
        assertFalse(new File(root, "100036").exists());
    }

    @Test
    public void aStagedBundleIsTakenOnlyWhenNewerThanTheActiveOneAndTheShell() throws Exception {
        File root = tmp.getRoot();
        BundleStore store = new BundleStore(root, SHELL);
        store.start();
        // 100034 is below the shell's 100035, so it is dropped and deleted rather than served.
        stage(store, 100034);
        assertNull(store.start());
        assertFalse(new File(root, "100034").exists());

        activate(store, 100037);
        // 100036 is older than the active 100037, so start keeps 100037 and deletes 100036.
        stage(store, 100036);
        assertEquals(new File(root, "100037"), store.start());
        assertFalse(new File(root, "100036").exists());
    }

    @Test
    public void aNewShellWipesTheBundles() throws Exception {
        File root = tmp.getRoot();
        BundleStore store = new BundleStore(root, SHELL);
        store.start();
        activate(store, 100037);

        // The same root opened with another shell code (100036 here) drops every bundle.
        assertNull(new BundleStore(root, 100036).start());
        assertFalse(new File(root, "100037").exists());
    }

    /** Stages a bundle, starts onto it and confirms it. */
    private static void activate(BundleStore store, int version) throws IOException {
        stage(store, version);
        store.start();
        store.confirm();
    }

    private static void stage(BundleStore store, int version) throws IOException {
        // The caller creates the staging folder; mkdirs returning true proves it did not exist
        // yet.
        File built = store.staging(version);
        assertTrue(built.mkdirs());
        Files.writeString(new File(built, "index.html").toPath(), "bundle " + version);
        store.stage(version, built);
    }
}
