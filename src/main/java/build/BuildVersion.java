package build;

/** Build switch: the new-version build shows its own notification icon and text. */
public final class BuildVersion {
    private static final boolean NEW_VERSION = false;

    public static boolean isNewVersion() {
        return NEW_VERSION;
    }
}
