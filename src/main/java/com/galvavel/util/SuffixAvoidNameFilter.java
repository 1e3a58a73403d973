package com.galvavel.util;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts the names that do not end with the suffix. */
public class SuffixAvoidNameFilter implements FilenameFilter {
	private final String suffix;

	public SuffixAvoidNameFilter(String suffix) {
		this.suffix = suffix;
	}

	public boolean accept(File dir, String name) {
		return !name.endsWith(suffix);
	}
}
