package com.galvavel.util;

/** Receives the outcome of VersionChecker.retrieveLatestVersion, on the main thread. */
public interface VersionCheckerListener {
	/**
	 * @param premier the premier version the file offers, or null when it names none
	 */
	void versionRetrieved(boolean upgradeRequired, AppVersion current, AppVersion upgradeTo, AppVersion premier);

	void failedVersionRetrieval();
}
