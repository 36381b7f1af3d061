/*
 * Unpacker.unpack refuses a zip whose entries would leave the target folder, use backslashes, or
 * lack a top-level index.html. The refusal comes as an IOException whose message names the cause.
 */
package date.nexora.app.update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnpackerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unpackRefusesEscapingPathsBackslashesAndBundlesWithoutIndex() throws Exception {
        // A leading ../ and one after a folder name both climb out of the target.
        assertEquals("path leaves the folder: ../evil.js", refusal("index.html", "../evil.js"));
        assertEquals("path leaves the folder: assets/../../evil.js", refusal("index.html", "assets/../../evil.js"));
        assertFalse(new File(tmp.getRoot(), "evil.js").exists());
        // Refused even though a backslash is an ordinary name character on POSIX systems.
        assertEquals("backslash in assets\\app.js", refusal("index.html", "assets\\app.js"));
        // An index.html inside a folder does not count.
        assertEquals("no index.html", refusal("assets/index.html"));
    }

    /** Why unpacking a zip of these entries into a fresh folder is refused. */
    private String refusal(String... entries) throws IOException {
        // Each entry's content is its own name. The destination does not exist yet, inside a
        // folder of its own.
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : entries) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(UTF_8));
            }
        }
        File dest = new File(tmp.newFolder(), "bundle");
        return assertThrows(IOException.class, () -> Unpacker.unpack(zip, dest)).getMessage();
    }
}
