package com.galvavel.util;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts the names that end with the suffix. */
public class SuffixNameFilter implements FilenameFilter {
	private final String suffix;

	public SuffixNameFilter(String suffix) {
		this.suffix = suffix;
	}

	public boolean accept(File dir, String name) {
		return name.endsWith(suffix);
	}
}
