package com.galvavel.util.log;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log that tags every message with the simple name of the class it
 * was made for.
 */
public class Logger {
	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getSimpleName());
	}

	public void error(String message) {
		Log.e(tag, String.valueOf(message));
	}

	public void error(String message, Throwable throwable) {
		Log.e(tag, String.valueOf(message), throwable);
	}

	public void info(String message) {
		Log.i(tag, String.valueOf(message));
	}

	public void debug(String message) {
		Log.d(tag, String.valueOf(message));
	}
}
