package unnamed;

/**
 * What the start-up knows before the main canvas exists: whether settings were ever saved, the
 * settings bit that picks the plain splash, and the start resource handed to App.load.
 */
public final class AppState {
	public static boolean versionFlag = false;
	public static int startupResource = 0;
	/** Settings flag bit 3 set: the splash of type 5 is shown. */
	public static int screenOptionKey = 3;

	/** True once the main settings (slot 0) were saved, so false on a fresh install. */
	public static boolean isInstalled() {
		// Only whether a slot-0 record exists matters here, not what it holds.
		return SettingsStore.loadSlot((byte) 0) != null;
	}
}
