/*
 * Implements the updater's Source over HTTP against one base URL. Both calls go through open(),
 * which fails on any status other than 200. manifest() reads at most 64 KiB of JSON and returns
 * the release text with its Base64-decoded signature. fetch() streams a file into a ".part"
 * sibling, checked against the promised byte count, and renames it to dest only when it is
 * complete.
 */
package date.nexora.app.update;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the manifest and the release files from the update host.
 *
 * No redirects: a release is only taken from where it was asked for.
 */
final class HttpSource implements Updater.Source {

    /** The manifest is small; refuse anything larger. */
    private static final int MANIFEST_LIMIT = 64 * 1024;

    /**
     * Paths are appended by plain concatenation, so this must end in a slash: "x/" plus
     * "android.json" gives "x/android.json".
     */
    private final String base;

    HttpSource(String base) {
        this.base = base;
    }

    @Override
    public Updater.Signed manifest() throws IOException {
        HttpURLConnection http = open("android.json");
        try (InputStream in = http.getInputStream()) {
            JSONObject json = new JSONObject(new String(
                readAtMost(in, MANIFEST_LIMIT), StandardCharsets.UTF_8));
            // Missing keys come back empty and are refused below instead of throwing.
            String release = json.optString("release", "");
            String signature = json.optString("signature", "");
            if (release.isEmpty() || signature.isEmpty()) {
                throw new IOException("the manifest is not signed");
            }
            // A malformed Base64 signature throws IllegalArgumentException, which the catch turns
            // into an IOException like a JSON error.
            return new Updater.Signed(release, Base64.decode(signature, Base64.DEFAULT));
        } catch (JSONException | IllegalArgumentException malformed) {
            throw new IOException(malformed);
        } finally {
            http.disconnect();
        }
    }

    @Override
    public void fetch(String path, File dest, long bytes) throws IOException {
        HttpURLConnection http = open(path);
        // With the partial file beside dest, dest never holds a half-written download.
        File partial = new File(dest.getPath() + ".part");
        try (InputStream in = http.getInputStream()) {
            Unpacker.save(in, partial, bytes);
            if (!partial.renameTo(dest)) throw new IOException("cannot move into place");
        } finally {
            // After a successful rename this finds nothing; after a failure it removes the
            // leftover.
            Unpacker.delete(partial);
            http.disconnect();
        }
    }

    private HttpURLConnection open(String path) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(base + path).openConnection();
        http.setInstanceFollowRedirects(false);
        http.setConnectTimeout(15_000);
        http.setReadTimeout(30_000);
        http.setUseCaches(false);
        http.setRequestProperty("Cache-Control", "no-cache");

        // This sends the request; network failures surface here as IOException.
        int status = http.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            http.disconnect();
            /* That includes 3xx: the release was not where we asked. */
            throw new IOException("HTTP " + status + " for " + path);
        }
        return http;
    }

    private static byte[] readAtMost(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1) {
            // Checked before writing: 65536 bytes pass, and the chunk that would reach 65537 is
            // refused.
            if (out.size() + read > max) throw new IOException("the manifest is too large");
            out.write(chunk, 0, read);
        }
        return out.toByteArray();
    }
}
