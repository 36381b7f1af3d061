package date.nexora.app.update;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a signed manifest may say: a header, the version, the oldest shell
 * the release runs on, and the APK and web artifacts with their sizes and
 * SHA-256 digests. Anything that does not have exactly this shape is
 * refused.
 */
final class Release {

    /** First line of every manifest. */
    private static final String HEADER = "nexora-android-release 1";

    /* Largest artifacts accepted. */
    private static final long MAX_APK = 200L * 1024 * 1024;
    private static final long MAX_WEB = 50L * 1024 * 1024;

    /**
     * At most 3 digits of major, 2 of minor and patch, and 3 of beta.
     */
    private static final Pattern VERSION =
        Pattern.compile("^(\\d{1,3})\\.(\\d{1,2})\\.(\\d{1,2})(?:-beta\\.(\\d{1,3}))?$");
    private static final Pattern FIELD = Pattern.compile("^([a-z-]+) (\\S+)$");
    private static final Pattern ARTIFACT =
        Pattern.compile("^([a-z]+) (\\S+) ([1-9]\\d{0,9}) ([0-9a-f]{64})$");

    final String version;
    final int code;
    final int minShell;
    final Artifact apk;
    final Artifact web;

    /**
     * Turns a version string into a comparable number, or -1 when it is not
     * a valid version. A bare x.y.z outranks its own betas.
     */
    static int versionCode(String version) {
        Matcher m = VERSION.matcher(version);
        if (!m.matches()) return -1;
        int major = Integer.parseInt(m.group(1));
        /* Keeps the code within range. */
        if (major > 200) return -1;
        // 0.1.0-beta.35 gives 0 * 10000 + 1 * 100 + 0 = 100, then 100 * 1000 + 35 = 100035,
        // matching the shell's VERSION_CODE.
        int code = major * 10_000 + Integer.parseInt(m.group(2)) * 100
            + Integer.parseInt(m.group(3));
        // At major 200 the largest code is 2,009,999 * 1000 + 999 = 2,009,999,999, under
        // Integer.MAX_VALUE; 1.2.3 gives 10203999.
        if (m.group(4) == null) return code * 1000 + 999;
        int beta = Integer.parseInt(m.group(4));
        /* 999 is reserved for the finished release, so a beta can never
         * claim to be newer than the release it precedes. */
        if (beta > 998) return -1;
        return code * 1000 + beta;
    }

    static Release parse(String manifest) throws Refused {
        // The limit -1 keeps trailing empty strings, so a missing final newline or extra blank
        // lines change the count.
        String[] line = manifest.split("\n", -1);

        /* Exactly five lines, each ending in \n, so the split leaves an
         * empty sixth. The header comes first. */
        if (line.length != 6 || !line[5].isEmpty()) throw new Refused("shape");
        if (!HEADER.equals(line[0])) throw new Refused("header");

        String version = field(line[1], "version");
        int code = versionCode(version);
        // In the same scale as the shell's version code, so the two compare directly.
        int minShell = versionCode(field(line[2], "min-shell"));

        // Tested first, so minShell > code never compares a -1.
        if (code < 0 || minShell < 0) throw new Refused("version");
        if (minShell > code) {
            /* A release cannot require a shell newer than itself. */
            throw new Refused("min-shell");
        }

        // The file name is bound to the version, so a manifest cannot point at another release's
        // artifact.
        Artifact apk = artifact(line[3], "apk", "Nexora-" + version + ".apk",
            MAX_APK);
        Artifact web = artifact(line[4], "web", "Nexora-web-" + version + ".zip",
            MAX_WEB);

        return new Release(version, code, minShell, apk, web);
    }

    private Release(String version, int code, int minShell,
                    Artifact apk, Artifact web) {
        this.version = version;
        this.code = code;
        this.minShell = minShell;
        this.apk = apk;
        this.web = web;
    }

    /* A "key value" line for the expected key. */
    private static String field(String line, String key) throws Refused {
        Matcher m = FIELD.matcher(line);
        if (!m.matches() || !key.equals(m.group(1))) throw new Refused(key);
        return m.group(2);
    }

    /* A "kind file size sha256" line naming the expected file, within the
     * size limit. */
    private static Artifact artifact(String line, String kind, String file,
                                     long max) throws Refused {
        Matcher m = ARTIFACT.matcher(line);
        if (!m.matches() || !kind.equals(m.group(1)) || !file.equals(m.group(2))) {
            throw new Refused(kind);
        }
        // Up to 10 digits can exceed an int but never a long; a leading zero or a size of 0 cannot
        // match.
        long size = Long.parseLong(m.group(3));
        if (size > max) throw new Refused(kind + " size");
        return new Artifact(file, size, m.group(4));
    }

    static final class Artifact {
        final String file;
        final long size;
        final String sha256;

        Artifact(String file, long size, String sha256) {
            this.file = file;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    static final class Refused extends Exception {
        Refused(String what) { super(what); }
    }
}
