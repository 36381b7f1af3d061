/*
 * Runs Updater.sync without Android or HTTP. A Source hands over the last published manifest and
 * copies files from the site folder with Unpacker.save. The store lives in a temporary web folder,
 * and each sync checks signature, version and digest before anything is staged.
 */
package date.nexora.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdaterTest {

    /**
     * Release.versionCode("0.1.0-beta.35").
     */
    private static final int SHELL = 100035;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private KeyPair keys;
    private Site site;
    private Updater.Signed published;
    private File root;
    private File downloads;

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        keys = generator.generateKeyPair();
        site = new Site(tmp.newFolder("site"));
        root = tmp.newFolder("web");
        // Not created here.
        downloads = new File(tmp.getRoot(), "downloads");
    }

    @Test
    public void syncAnswersCurrentThenFailedThenShell() throws Exception {
        // Marks 100036 as failed for shell 100035. Trace: beta.35 equals the shell, giving
        // CURRENT. beta.36 is the failed code, giving FAILED. beta.37 needs shell beta.36 (100036
        // > 100035), giving SHELL. None of these stages anything, so pending stays 0.
        Files.writeString(new File(root, "state.properties").toPath(), "shell=100035\nfailed=100036\n");
        BundleStore store = new BundleStore(root, SHELL);
        store.start();
        Updater updater = updater(store);

        assertResult(Updater.State.CURRENT, "0.1.0-beta.35", "0.1.0-beta.35", updater);
        assertResult(Updater.State.FAILED, "0.1.0-beta.36", "0.1.0-beta.36", updater);
        assertResult(Updater.State.SHELL, "0.1.0-beta.37", "0.1.0-beta.36", updater);
        assertEquals(0, store.pending());
    }

    @Test
    public void syncRefusesADownloadWhoseDigestDiffers() throws Exception {
        BundleStore store = new BundleStore(root, SHELL);
        store.start();
        published = site.publish("0.1.0-beta.36", "0.1.0-beta.35", "bundle", keys.getPrivate());
        // Flips the lowest bit of the zip's last byte after publishing. The size still matches the
        // manifest, so only the digest check can catch it.
        try (RandomAccessFile zip = new RandomAccessFile(new File(site.folder, "Nexora-web-0.1.0-beta.36.zip"), "rw")) {
            zip.seek(zip.length() - 1);
            int last = zip.read();
            zip.seek(zip.length() - 1);
            zip.write(last ^ 1);
        }

        Release.Refused refused = assertThrows(Release.Refused.class, () -> updater(store).sync());
        assertEquals("digest of Nexora-web-0.1.0-beta.36.zip", refused.getMessage());
        // The refused download leaves nothing in downloads and nothing staged.
        assertEquals(0, downloads.list().length);
        assertEquals(0, store.pending());
    }

    private void assertResult(Updater.State state, String version, String minShell, Updater updater) throws Exception {
        // Source.manifest reads this field when sync runs, so each publish changes what the next
        // sync sees.
        published = site.publish(version, minShell, "bundle", keys.getPrivate());
        Updater.Result result = updater.sync();
        assertEquals(state, result.state);
        assertEquals(version, result.version);
    }

    /** An updater reading the site's folder as the server would hand it over. */
    private Updater updater(BundleStore store) {
        // Trusts only this public key, matching the private key publish signs with.
        return new Updater(store, downloads, SHELL, List.of(keys.getPublic()), new Updater.Source() {
            @Override
            public Updater.Signed manifest() {
                return published;
            }

            @Override
            public void fetch(String name, File into, long size) throws IOException {
                try (InputStream in = new FileInputStream(new File(site.folder, name))) {
                    // size is the manifest's size for that file.
                    Unpacker.save(in, into, size);
                }
            }
        });
    }
}
