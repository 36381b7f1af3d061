/*
 * Release.parse accepts only a manifest of exactly the published shape, and each refusal message
 * names the part that failed. versionCode turns a version string into an int ordering betas below
 * their release.
 */
package date.nexora.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReleaseTest {

    /**
     * 64 hex digits, the length of a SHA-256 digest written in hex.
     */
    private static final String DIGEST = "ab".repeat(32);

    /**
     * Header, version, min-shell, then apk and web lines of name, size and digest, each line
     * ending in a newline.
     */
    private static final String MANIFEST = "nexora-android-release 1\nversion 1.2.3\nmin-shell 0.1.0-beta.35\n"
        + "apk Nexora-1.2.3.apk 10 " + DIGEST + "\nweb Nexora-web-1.2.3.zip 20 " + DIGEST + "\n";

    @Test
    public void parseTakesOnlyTheExactShape() throws Exception {
        Release release = Release.parse(MANIFEST);
        // The asserted codes read as major, two-digit minor, two-digit patch, then a three-digit
        // beta number with 999 for a release. 1.2.3 gives 10203999 and 0.1.0-beta.35 gives 100035.
        assertEquals(10203999, release.code);
        assertEquals(100035, release.minShell);
        assertEquals("Nexora-web-1.2.3.zip", release.web.file);
        assertEquals(20, release.web.size);

        // Dropping the final newline is enough to fail the shape check.
        assertEquals("shape", refusal(MANIFEST.substring(0, MANIFEST.length() - 1)));
        assertEquals("header", refusal(MANIFEST.replace("release 1", "release 2")));
        assertEquals("version", refusal(MANIFEST.replace("version 1.2.3", "version 1.2")));
        // A min-shell above the release's own version is refused, and so is an apk name that does
        // not carry the version.
        assertEquals("min-shell", refusal(MANIFEST.replace("min-shell 0.1.0-beta.35", "min-shell 1.2.4")));
        assertEquals("apk", refusal(MANIFEST.replace("Nexora-1.2.3.apk", "Nexora-1.2.2.apk")));
        assertEquals("web size", refusal(MANIFEST.replace(" 20 ", " 52428801 ")));
    }

    @Test
    public void versionCodeRanksBetasBelowTheirRelease() {
        assertEquals(100035, Release.versionCode("0.1.0-beta.35"));
        assertTrue(Release.versionCode("1.2.3-beta.998") < Release.versionCode("1.2.3"));
        assertTrue(Release.versionCode("1.2.3") < Release.versionCode("1.2.4-beta.1"));
        // beta.999 would collide with the release's own code, 201.0.0 is out of range, and both
        // give -1.
        assertEquals(-1, Release.versionCode("1.2.3-beta.999"));
        assertEquals(-1, Release.versionCode("201.0.0"));
    }

    private static String refusal(String manifest) {
        return assertThrows(Release.Refused.class, () -> Release.parse(manifest)).getMessage();
    }
}
