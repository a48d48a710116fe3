package unnamed;

/**
 * What the proxy server's start-up sync said about a newer build of the program: Config keeps the
 * latest build number and whether the check ran (both saved in the settings record).
 */
public final class UpdateInfo {
	/**
	 * Created on the first getInstance() call; every later call returns that same object.
	 */
	private static UpdateInfo instance = null;

	public static UpdateInfo getInstance() {
		if (instance == null) {
			instance = new UpdateInfo();
		}
		return instance;
	}

	/** A newer build than this one is known. */
	public boolean isReady() {
		// False until the check has run, whatever build number is stored.
		return Config.updateChecked && getLatestBuild() > App.getBuildNumber();
	}

	public int getLatestBuild() {
		return Config.lastVersionCode;
	}
}
