/*
 * HttpSource.manifest against a served, initially empty folder. A missing android.json gives an
 * IOException naming the status and file. A manifest with no signature field is refused.
 */
package date.nexora.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpSourceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void manifestRefusesAnythingButA200AndAnUnsignedManifest() throws Exception {
        Site site = new Site(tmp.newFolder());
        HttpSource source = new HttpSource(site.serve());

        assertEquals("HTTP 404 for android.json", assertThrows(IOException.class, source::manifest).getMessage());
        // Holds only a release field, with no signature next to it.
        Files.writeString(new File(site.folder, "android.json").toPath(), "{\"release\":\"nexora-android-release 1\\n\"}");
        assertEquals("the manifest is not signed", assertThrows(IOException.class, source::manifest).getMessage());
    }
}
