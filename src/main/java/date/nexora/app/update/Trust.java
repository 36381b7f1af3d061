package date.nexora.app.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Collection;

/**
 * Signature and digest checks for the updater.
 */
final class Trust {

    private Trust() {}

    /**
     * Whether {@code signature} over {@code message} verifies under any of
     * the trusted keys.
     */
    static boolean signedBy(byte[] message, byte[] signature, Collection<PublicKey> trust) {
        // An empty collection verifies nothing and yields false.
        for (PublicKey key : trust) {
            String algorithm = algorithmFor(key);
            // Keys of other types are skipped rather than failing the whole check.
            if (algorithm == null) continue;
            try {
                Signature verifier = Signature.getInstance(algorithm);
                verifier.initVerify(key);
                verifier.update(message);
                if (verifier.verify(signature)) return true;
            } catch (GeneralSecurityException wrong) {
                /* Any failure is "no"; try the next key. */
            }
        }
        return false;
    }

    /* Only EC and RSA keys are accepted, each with SHA-256. */
    private static String algorithmFor(PublicKey key) {
        switch (key.getAlgorithm()) {
            case "EC":
                return "SHA256withECDSA";
            case "RSA":
                return "SHA256withRSA";
            default:
                return null;
        }
    }

    /** The SHA-256 of a file as lowercase hex. */
    static String sha256(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException cannot) {
            throw new IOException(cannot);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] chunk = new byte[64 * 1024];
            int read;
            while ((read = in.read(chunk)) != -1) digest.update(chunk, 0, read);
        }
        StringBuilder hex = new StringBuilder(64);
        // For a Byte argument Formatter uses 8 bits, so -1 prints as ff; lowercase matches the
        // digests a Release accepts.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
