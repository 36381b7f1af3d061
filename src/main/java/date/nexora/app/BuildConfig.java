package date.nexora.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "date.nexora.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    public static final String VERSION_NAME = "0.1.0-beta.35";
    public static final int VERSION_CODE = 100035;

    /** Where the updater fetches the signed manifest and the releases. Ends
     *  in a slash. */
    public static final String UPDATE_BASE = "https://updates.example/download/";
}
