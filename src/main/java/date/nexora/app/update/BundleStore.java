package date.nexora.app.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The downloaded bundles and the one question at boot: which folder do we
 * serve.
 *
 * Layout of the update directory:
 *
 *   <code>               one unpacked bundle per version code
 *   <code>.tmp           unpacking in progress
 *   state.properties     the keys below, key=value, committed with
 *                        write-new/fsync/rename
 *
 * Rules:
 * - A staged bundle ("pending") becomes the trial on the next start only
 *   when it is newer than both the active bundle and the shell.
 * - A trial gets TRIAL_STARTS starts to be confirmed; after that it is
 *   marked failed and deleted.
 * - A confirmed trial becomes the active bundle, which is served as long as
 *   it is newer than the shell.
 */
final class BundleStore {

    private static final String STATE = "state.properties";
    private static final String UNPACKING = ".tmp";

    /** Starts a trial bundle gets to be confirmed in before it is given up
     *  on. */
    static final int TRIAL_STARTS = 2;

    private final File root;
    private final int shell;
    private final Properties state = new Properties();
    /**
     * State is read from disk once per store; later start() calls, for example after a recreate,
     * work from memory.
     */
    private boolean loaded;

    /* What the WebView is actually showing right now: a bundle's version
     * code, or the shell's own when serving the bundled assets. */
    private int serving;

    BundleStore(File root, int shell) {
        this.root = root;
        this.shell = shell;
        this.serving = shell;
    }

    /**
     * Decide what to serve. Returns the bundle folder, or null for the
     * bundled assets, and remembers it so confirm() only confirms the trial
     * that is actually being served.
     */
    synchronized File start() throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("cannot create " + root);
        }
        load();

        /* Bundles on disk were recorded against a particular shell; when the
         * shell changes, everything is dropped. */
        serving = shell;
        // A missing or unreadable "shell" reads as 0, so a first start or a lost state file also
        // wipes the folder.
        if (number("shell") != shell) {
            wipe();
            state.clear();
            put("shell", shell);
        }

        File chosen = choose();
        if (chosen != null) {
            // Bundle folders are named by their version code, so the name parses back to it.
            serving = Integer.parseInt(chosen.getName());
        }
        // Saved even when nothing is served, so the counted trial start and any dropped keys
        // survive a crash while the page loads.
        save();
        return chosen;
    }

    private File choose() {

        /* A trial in progress gets another start until it has had
         * TRIAL_STARTS; then it has failed. */
        int trial = number("trial");
        if (trial > 0) {
            // The start that promotes a bundle counts as 1; with TRIAL_STARTS 2 it is served on
            // one more start, and the third unconfirmed start fails it.
            if (number("starts") < TRIAL_STARTS && usable(trial)) {
                put("starts", number("starts") + 1);
                return folder(trial);
            }
            // Falls through, so the same start can still take a pending or active bundle.
            fail(trial);
        }

        /* A staged bundle becomes the trial only when it is newer than both
         * the active bundle and the shell. */
        int pending = number("pending");
        if (pending > 0) {
            // Removed whether taken or not: a staged bundle gets exactly one chance.
            state.remove("pending");
            if (pending > Math.max(number("active"), shell) && usable(pending)) {
                put("trial", pending);
                put("starts", 1);
                return folder(pending);
            }
            Unpacker.delete(folder(pending));
        }

        /* The confirmed bundle, as long as it is still newer than the
         * shell. */
        int active = number("active");
        // An active bundle that is no newer than the shell, or has lost its index.html, is
        // dropped.
        if (active > shell && usable(active)) return folder(active);
        if (active > 0) {
            state.remove("active");
            Unpacker.delete(folder(active));
        }

        return null;
    }

    /**
     * Promote the trial being served to the active bundle. Safe to call more
     * than once.
     */
    synchronized void confirm() throws IOException {
        int active = number("trial");
        // A confirm from a page that is not running the trial does nothing; once the trial is
        // promoted, repeat calls find no trial and return.
        if (active == 0 || active != serving) return;

        put("active", active);
        state.remove("trial");
        state.remove("starts");
        save();

        // Pruned after the save, so the state on disk never names a deleted folder; a crash in
        // between only leaves folders for the next prune.
        prune();
    }

    /**
     * Give up on the current trial. Returns true when there was one.
     */
    synchronized boolean failTrial() throws IOException {
        int trial = number("trial");
        if (trial == 0) return false;
        fail(trial);
        save();
        return true;
    }

    private void fail(int version) {
        put("failed", version);
        state.remove("trial");
        state.remove("starts");
        Unpacker.delete(folder(version));
    }

    /** A fresh empty folder to unpack into. */
    synchronized File staging(int version) {
        File dir = new File(root, version + UNPACKING);
        // Clears what an earlier attempt for the same version left behind.
        Unpacker.delete(dir);
        return dir;
    }

    /**
     * A bundle has been unpacked at {@code built}. Move it into place and
     * stage it for the next start, replacing any bundle staged before.
     */
    synchronized void stage(int version, File built) throws IOException {
        // Replacing this folder would delete files the WebView is serving.
        if (version == serving) throw new IOException("already on screen");
        File dest = folder(version);
        Unpacker.delete(dest);
        // Staging and bundle folders share root, so this is a rename within one directory tree.
        if (!built.renameTo(dest)) {
            throw new IOException("cannot move into place");
        }
        int superseded = number("pending");
        put("pending", version);
        // Saved before the old bundle is deleted, so the state never points at a missing folder.
        save();
        // Restaging the same version just replaced its folder, which must stay.
        if (superseded > 0 && superseded != version) {
            Unpacker.delete(folder(superseded));
        }
    }

    /* Readers. Locked like the writers, since syncs run on a worker
     * thread. */

    synchronized int running() { return serving; }

    synchronized int pending() { return number("pending"); }

    synchronized int failed() { return number("failed"); }

    synchronized boolean onTrial() {
        int trial = number("trial");
        // True only while the trial is also the bundle on screen.
        return trial > 0 && trial == serving;
    }

    // --------------------------------------------------------------------

    private File folder(int version) {
        return new File(root, Integer.toString(version));
    }

    private boolean usable(int version) {
        // index.html marks a complete bundle; unpack() refuses any zip without one.
        return new File(folder(version), "index.html").isFile();
    }

    /* Keep only the state, the active and the pending bundle, and any
     * unpacking in progress. */
    private void prune() {
        File[] left = root.listFiles();
        if (left == null) return;
        String active = Integer.toString(number("active"));
        String pending = Integer.toString(number("pending"));
        for (File entry : left) {
            String name = entry.getName();
            if (name.equals(STATE) || name.equals(active) || name.equals(pending)
                || name.endsWith(UNPACKING)) continue;
            Unpacker.delete(entry);
        }
    }

    /* A shell change invalidates everything on disk. */
    private void wipe() {
        File[] left = root.listFiles();
        if (left == null) return;
        for (File entry : left) Unpacker.delete(entry);
    }

    private int number(String key) {
        try {
            // Missing, negative and malformed values all read as 0, which every caller treats as
            // "none".
            return Math.max(0, Integer.parseInt(state.getProperty(key, "0")));
        } catch (NumberFormatException malformed) {
            return 0;
        }
    }

    private void put(String key, int value) {
        state.setProperty(key, Integer.toString(value));
    }

    private void load() {
        if (loaded) return;
        loaded = true;

        /* A .tmp left behind is an unpacking that never finished. */
        File[] left = root.listFiles();
        if (left != null) {
            for (File entry : left) {
                if (entry.getName().endsWith(UNPACKING)) Unpacker.delete(entry);
            }
        }

        File on = new File(root, STATE);
        if (!on.isFile()) return;
        try (InputStream in = new FileInputStream(on)) {
            state.load(in);
        } catch (IOException | IllegalArgumentException corrupt) {
            /* Starting over is safe. It is the same situation as a fresh
             * install except that old versions occupy disk. */
            state.clear();
        }
    }

    private void save() throws IOException {
        File on = new File(root, STATE);
        File next = new File(root, STATE + ".new");
        try (FileOutputStream out = new FileOutputStream(next)) {
            state.store(out, null);
            // Synced before the rename, so the renamed file never has contents that are not yet on
            // disk.
            out.getFD().sync();
        }
        if (next.renameTo(on)) return;

        /* renameTo may not replace an existing file; delete it and try
         * again. */
        on.delete();
        // If the process dies between the delete and this rename, the next start finds no state
        // and wipes the folder.
        if (!next.renameTo(on)) throw new IOException("cannot save " + on);
    }
}
