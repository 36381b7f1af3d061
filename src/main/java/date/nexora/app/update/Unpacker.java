package date.nexora.app.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Turns a downloaded zip into a directory the WebView can serve, and saves
 * downloads of a known size.
 *
 * Entries that would step outside the target directory are refused, and
 * both the number of entries and the bytes written are bounded.
 */
final class Unpacker {

    /* Bounds the damage a bad zip can do. */
    private static final int MAX_ENTRIES = 5_000;
    private static final long MAX_BYTES = 100L * 1024 * 1024;

    private Unpacker() {}

    /**
     * Unpack {@code zip} into {@code dest}, which must then hold an
     * index.html.
     */
    static void unpack(File zip, File dest) throws IOException {
        // The trailing separator stops a sibling such as "1.tmpx" from passing a prefix test
        // against "1.tmp".
        String inside = dest.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[64 * 1024];
        long written = 0;
        int count = 0;

        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Counted before any name checks, so every entry counts toward the limit.
                if (++count > MAX_ENTRIES) {
                    throw new IOException("too many files");
                }

                /* A backslash is not a separator here; reject it outright. */
                if (entry.getName().indexOf('\\') != -1) {
                    throw new IOException("backslash in " + entry.getName());
                }

                // The entry name is taken as a path relative to dest.
                File out = new File(dest, entry.getName());
                /* Resolve before trusting: "assets/public/../../../x" is a
                 * plain /-separated name and only the resolved path betrays
                 * it. */
                String resolved = out.getCanonicalPath() + File.separator;
                if (!resolved.startsWith(inside)) {
                    throw new IOException("path leaves the folder: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    makeFolder(out);
                    continue;
                }
                // A zip need not list directory entries, so parents are created as files arrive.
                makeFolder(out.getParentFile());

                try (OutputStream file = new FileOutputStream(out)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Counted before writing, so at most MAX_BYTES ever reach disk.
                        written += read;
                        /* Total bytes across all entries. */
                        if (written > MAX_BYTES) {
                            throw new IOException("too large");
                        }
                        file.write(buffer, 0, read);
                    }
                }
            }
        }

        /* A bundle without an entry page is not a bundle. */
        if (!new File(dest, "index.html").isFile()) {
            throw new IOException("no index.html");
        }
    }

    private static void makeFolder(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
    }

    /**
     * Works on plain files too: listFiles gives null for them and for missing paths. Failures are
     * ignored.
     */
    static void delete(File dir) {
        File[] kids = dir.listFiles();
        if (kids != null) {
            for (File kid : kids) delete(kid);
        }
        dir.delete();
    }

    /**
     * Stream {@code source} into {@code dest}: stops as soon as it gets past
     * what the release promised, so a lying server costs us one buffer, not
     * its size, and refuses a file shorter than promised.
     */
    static void save(InputStream source, File dest, long bytes) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long written = 0;
        try (OutputStream file = new FileOutputStream(dest)) {
            int read;
            while ((read = source.read(buffer)) != -1) {
                written += read;
                // Checked before writing, so dest never holds more than bytes.
                if (written > bytes) {
                    throw new IOException("longer than the release says");
                }
                file.write(buffer, 0, read);
            }
        }
        // Catches a stream that ends early.
        if (written != bytes) {
            throw new IOException("shorter than the release says");
        }
    }
}
