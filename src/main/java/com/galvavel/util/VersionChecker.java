package com.galvavel.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.galvavel.util.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the installed version and fetches the latest one from a plain-text version file of
 * key=value lines: name, version, market and description (repeatable), optionally the same keys
 * prefixed "premier." for a premier version. Blank lines and unknown keys are ignored.
 */
public class VersionChecker {
	private static final Logger logger = Logger.getLogger(VersionChecker.class);
	private static final int TIMEOUT_MILLIS = 10000;
	private static final String PREMIER = "premier.";

	/** This app's label, versionName and market URL, with no description lines. */
	public static AppVersion getCurrentVersion(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String name = context.getApplicationInfo().loadLabel(pm).toString();
		String version = null;
		try {
			version = pm.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			logger.error("Cannot find own package " + packageName, e);
		}
		return new AppVersion(name, version, "market://details?id=" + packageName, null);
	}

	/**
	 * Fetches and parses the version file at url on a background thread, then reports to the
	 * listener on the main thread: versionRetrieved when the file names a name, a version and a
	 * market URL, failedVersionRetrieval on any failure.
	 */
	public static void retrieveLatestVersion(Context context, final VersionCheckerListener listener, final String url) {
		final AppVersion current = getCurrentVersion(context);
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				Map<String, AppVersion> versions = null;
				try {
					versions = parse(fetch(url));
				} catch (Exception e) {
					logger.error("Cannot retrieve version file " + url, e);
				}
				final AppVersion latest = versions == null ? null : versions.get("");
				final AppVersion premier = versions == null ? null : versions.get(PREMIER);
				handler.post(new Runnable() {
					public void run() {
						if (latest == null) {
							listener.failedVersionRetrieval();
						} else {
							boolean upgradeRequired = compareVersions(latest.getVersion(), current.getVersion()) > 0;
							listener.versionRetrieved(upgradeRequired, current, latest, premier);
						}
					}
				});
			}
		}, "VersionChecker").start();
	}

	private static List<String> fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				List<String> lines = new ArrayList<String>();
				String line;
				while ((line = reader.readLine()) != null) {
					lines.add(line);
				}
				return lines;
			} finally {
				reader.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The versions the lines describe, under the key prefix "" (the latest version) and "premier."
	 * (the premier version); a version without name, version or market URL is left out.
	 */
	private static Map<String, AppVersion> parse(List<String> lines) {
		Map<String, String> values = new HashMap<String, String>();
		List<String> description = new ArrayList<String>();
		List<String> premierDescription = new ArrayList<String>();
		for (String line : lines) {
			int equals = line.indexOf('=');
			if (equals < 0) {
				continue;
			}
			String key = line.substring(0, equals).trim();
			String value = line.substring(equals + 1).trim();
			if (key.equals("description")) {
				description.add(value);
			} else if (key.equals(PREMIER + "description")) {
				premierDescription.add(value);
			} else {
				values.put(key, value);
			}
		}
		Map<String, AppVersion> versions = new HashMap<String, AppVersion>();
		addVersion(versions, values, "", description);
		addVersion(versions, values, PREMIER, premierDescription);
		return versions;
	}

	private static void addVersion(Map<String, AppVersion> versions, Map<String, String> values, String prefix,
			List<String> description) {
		String name = values.get(prefix + "name");
		String version = values.get(prefix + "version");
		String market = values.get(prefix + "market");
		if (!StringUtil.isEmpty(name) && !StringUtil.isEmpty(version) && !StringUtil.isEmpty(market)) {
			versions.put(prefix, new AppVersion(name, version, market, description));
		}
	}

	/**
	 * Compares dot-separated versions part by part as numbers (1.10 is after 1.9); a missing or
	 * non-numeric part counts as 0.
	 */
	private static int compareVersions(String a, String b) {
		String[] partsA = a == null ? new String[0] : a.trim().split("\\.");
		String[] partsB = b == null ? new String[0] : b.trim().split("\\.");
		for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
			long numberA = i < partsA.length ? parsePart(partsA[i]) : 0;
			long numberB = i < partsB.length ? parsePart(partsB[i]) : 0;
			if (numberA != numberB) {
				return numberA < numberB ? -1 : 1;
			}
		}
		return 0;
	}

	private static long parsePart(String part) {
		try {
			return Long.parseLong(part);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
