package com.galvavel.util;

import java.util.ArrayList;
import java.util.List;

/** A released version of an app: its name, version string, market URL and description lines. */
public class AppVersion {
	private final String name;
	private final String version;
	private final String marketUrl;
	private final List<String> description;

	public AppVersion(String name, String version, String marketUrl, List<String> description) {
		this.name = name;
		this.version = version;
		this.marketUrl = marketUrl;
		this.description = description == null ? new ArrayList<String>() : description;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getMarketUrl() {
		return marketUrl;
	}

	public List<String> getDescription() {
		return description;
	}
}
