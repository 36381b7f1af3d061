package date.nexora.app.update;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.List;

/**
 * Checks the server for the newest interface, downloads only that, and hands
 * it to the store to be unpacked.
 *
 * The release manifest has to carry a signature by one of the app's own
 * signers, and every downloaded artifact has to match the digest the signed
 * manifest names for it.
 *
 * The server is reached through {@link Source} rather than directly.
 */
final class Updater {

    /**
     * Every call goes through this, so the update logic never opens a connection itself.
     */
    interface Source {
        /**
         * The release as published: the signed manifest, exactly as it came off
         * the network.
         */
        Signed manifest() throws IOException;

        /**
         * Copies the named artifact into <code>into</code>, expecting
         * <code>size</code> bytes.
         */
        void fetch(String name, File into, long size) throws IOException;
    }

    /**
     * What the server handed over: the manifest exactly as signed, and the
     * signature over it.
     */
    static final class Signed {

        final String release;

        final byte[] signature;

        Signed(String release, byte[] signature) {
            this.release = release;
            this.signature = signature;
        }
    }

    /**
     * What came of a check.
     */
    static final class Result {

        final State state;

        /** The version the server offers. */
        final String version;

        Result(State state, String version) {
            this.state = state;
            this.version = version;
        }
    }

    /** How far the check got. */
    enum State {
        /** Already running the newest interface. */
        CURRENT,

        /** A newer one has been staged. */
        READY,

        /** A newer one exists, but it needs a newer shell than this build. */
        SHELL,

        /** The newest one is the one this device found not to work. */
        FAILED
    }

    private final BundleStore store;

    private final File downloads;

    private final int shell;

    private final List<PublicKey> signers;

    private final Source source;

    // what the server last had to say, so a build too old for an interface
    // can still name the one it needed
    private Release latest;

    Updater(BundleStore store, File downloads, int shell, List<PublicKey> signers, Source source) {
        this.store = store;
        this.downloads = downloads;
        this.shell = shell;
        this.signers = signers;
        this.source = source;
    }

    /**
     * Looks for a newer interface and, with one in hand, unpacks it. Nothing
     * else.
     *
     * @throws Release.Refused  when the state offered to us cannot be trusted
     * @throws IOException when the server cannot be reached or the download fails
     */
    synchronized Result sync() throws IOException, Release.Refused {
        // The signature is checked over the UTF-8 bytes of the manifest text exactly as received,
        // before anything in it is parsed.
        var signed = source.manifest();

        // the identity comes off the signature and nowhere else
        if (!Trust.signedBy(signed.release.getBytes(StandardCharsets.UTF_8), signed.signature, signers))
            throw new Release.Refused("signature");
        var release = Release.parse(signed.release);
        // Only a manifest whose signature has passed is remembered for shellApk().
        latest = release;

        // The order matters. A release that this device already failed is reported as FAILED even
        // when the shell is too old for it. A release already staged is never downloaded again.
        if (release.code <= store.running())
            return new Result(State.CURRENT, release.version);

        if (release.code == store.failed())
            return new Result(State.FAILED, release.version);

        if (shell < release.minShell)
            return new Result(State.SHELL, release.version);

        if (release.code == store.pending())
            return new Result(State.READY, release.version);

        // take the interface into the store, and never leave a copy of it in
        // the cache
        var zip = fetch(release.web);

        // Both the unpacked directory and the downloaded package are deleted whether unpacking and
        // staging succeed or throw, so a failure leaves neither behind.
        try {
            var staged = store.staging(release.code);

            try {
                Unpacker.unpack(zip, staged);
                store.stage(release.code, staged);
            } finally {
                Unpacker.delete(staged);
            }
        } finally {
            Unpacker.delete(zip);
        }

        return new Result(State.READY, release.version);
    }

    /**
     * The shell a newer interface demands, fetched and checked. Where and whether
     * anything installs it is not this class's business.
     *
     * @throws Release.Refused when there is none to have
     */
    synchronized File shellApk() throws IOException, Release.Refused {
        if (latest == null)
            sync();

        // If this shell already meets the release's minimum, there is nothing to hand out.
        if (latest == null || latest.minShell <= shell)
            throw new Release.Refused("nothing newer");

        var apk = new File(downloads, latest.apk.file);

        // A copy left from an earlier call is reused only when its size and SHA-256 both match the
        // signed manifest. Otherwise it is downloaded again.
        if (apk.isFile() && apk.length() == latest.apk.size && Trust.sha256(apk).equals(latest.apk.sha256))
            return apk;

        return fetch(latest.apk);
    }

    /** Copies an artifact into the working directory and checks its digest. */
    private File fetch(Release.Artifact artifact) throws IOException, Release.Refused {
        if (!downloads.isDirectory() && !downloads.mkdirs())
            throw new IOException("cannot create " + downloads);

        var into = new File(downloads, artifact.file);
        // Any earlier file of the same name is removed first, so the digest is always taken over
        // what this fetch wrote.
        Unpacker.delete(into);

        source.fetch(artifact.file, into, artifact.size);

        // A file whose digest does not match is deleted before refusing, so no unverified artifact
        // stays in the working directory.
        if (!Trust.sha256(into).equals(artifact.sha256)) {
            Unpacker.delete(into);
            throw new Release.Refused("digest of " + artifact.file);
        }

        return into;
    }
}
