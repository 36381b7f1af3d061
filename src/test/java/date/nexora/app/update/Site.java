/*
 * Lays out a folder the way the update server publishes a release and serves it over HTTP from a
 * child JVM. publish writes the web zip, a text apk and android.json, whose manifest is signed
 * with the given key. Each publish overwrites the previous one, so the latest call is what the app
 * sees.
 */
package date.nexora.app.update;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;

/** A folder laid out as the update server publishes a release, and the stand-in in stubs/ that serves it. */
final class Site {

    final File folder;

    Site(File folder) {
        this.folder = folder;
    }

    /** Serves the folder with stubs/UpdateServer.java until the JVM ends; returns its base address. */
    String serve() throws IOException {
        // The path to UpdateServer.java is relative, so the tests must run with the project
        // folder, the one holding stubs/, as the working directory.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
            folder.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Nothing else stops the child; it lives until the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // The server prints its address as its first line only after it has started, so when this
        // returns it is listening. If the child dies first, this returns null.
        return new BufferedReader(new InputStreamReader(server.getInputStream(), UTF_8)).readLine();
    }

    /**
     * Publishes a release whose web zip holds an index.html reading {@code page}, with its manifest signed by
     * {@code key}; returns the manifest and signature that android.json carries.
     */
    Updater.Signed publish(String version, String minShell, String page, PrivateKey key) throws Exception {
        // The web zip holds a single index.html entry, at its top level as Unpacker requires.
        File zip = new File(folder, "Nexora-web-" + version + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(page.getBytes(UTF_8));
        }
        File apk = new File(folder, "Nexora-" + version + ".apk");
        // Only text; what matters is that the manifest records its size and digest.
        Files.write(apk.toPath(), ("shell " + version).getBytes(UTF_8));
        // The same line shape ReleaseTest checks, newline-terminated.
        String release = "nexora-android-release 1\nversion " + version + "\nmin-shell " + minShell + "\n"
            + artifact("apk", apk) + artifact("web", zip);

        // Signs the exact UTF-8 bytes of the manifest text, so any change to that text breaks
        // verification.
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(release.getBytes(UTF_8));
        byte[] signature = signer.sign();
        // android.json carries the manifest and its Base64 signature as a JSON object.
        Files.writeString(new File(folder, "android.json").toPath(), new JSONObject().put("release", release)
            .put("signature", Base64.getEncoder().encodeToString(signature)).toString());
        // Lets tests feed Updater directly, without going through HTTP.
        return new Updater.Signed(release, signature);
    }

    private static String artifact(String kind, File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
        // Gives, for example, "web Nexora-web-0.1.0-beta.36.zip <length> <64 hex digits>" plus a
        // newline.
        return kind + " " + file.getName() + " " + file.length() + " " + HexFormat.of().formatHex(digest) + "\n";
    }
}
