package com.galvavel.util.trace;

import android.content.Context;

import com.galvavel.util.StringUtil;
import com.galvavel.util.SuffixNameFilter;
import com.galvavel.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Saves a report of every uncaught exception into the app's trace folder and then hands the
 * exception on to the handler it replaced. CrashHandler sends the saved reports later.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final Logger logger = Logger.getLogger(DefaultExceptionHandler.class);

	private static final String TRACE_SUFFIX = ".stacktrace";

	private static volatile File traceDir;

	private static int fileCounter;

	private final Thread.UncaughtExceptionHandler previousHandler;

	private DefaultExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
		this.previousHandler = previousHandler;
	}

	/**
	 * Sets the trace folder to files/traces of the context and installs the handler. Registering
	 * again only moves the folder, so the handler never chains to itself.
	 */
	public static synchronized void register(Context context) {
		traceDir = new File(context.getFilesDir(), "traces");
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (!(current instanceof DefaultExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(current));
		}
	}

	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			saveReport(getErrorString(thread, throwable));
		} catch (Throwable t) {
			logger.error("Cannot save stack trace", t);
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, throwable);
		}
	}

	/**
	 * Stores a report of message and the system info, to be sent with the crash reports.
	 */
	public static void saveStackTrace(String message) {
		saveReport(message + "\n" + CrashHandler.getSystemInfo() + "\n");
	}

	/**
	 * With a throwable, the report text for it. Without one, the text of every report saved and
	 * not yet sent, or "" when there is none.
	 */
	public static String getErrorString(Thread thread, Throwable throwable) {
		if (throwable == null) {
			StringBuilder sb = new StringBuilder();
			for (File file : getTraceFiles()) {
				try {
					sb.append(StringUtil.readFromFile(file)).append("\n");
				} catch (IOException e) {
					logger.error("Cannot read " + file, e);
				}
			}
			return sb.toString();
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		pw.flush();
		return "Thread: " + (thread == null ? "unknown" : thread.getName()) + "\n" + sw + "\n"
				+ CrashHandler.getSystemInfo() + "\n";
	}

	/**
	 * The saved reports, oldest first; none when the handler is not registered.
	 */
	static File[] getTraceFiles() {
		File dir = traceDir;
		File[] files = dir == null ? null : dir.listFiles(new SuffixNameFilter(TRACE_SUFFIX));
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	private static void saveReport(String text) {
		File dir = traceDir;
		if (dir == null) {
			logger.error("Not registered, report not saved: " + text);
			return;
		}
		try {
			StringUtil.writeToFile(newTraceFile(dir), text);
		} catch (IOException e) {
			logger.error("Cannot save report in " + dir, e);
		}
	}

	/**
	 * A file name of its own: the time, zero-padded so names sort in time order, and a counter.
	 */
	private static synchronized File newTraceFile(File dir) {
		File file;
		do {
			fileCounter++;
			file = new File(dir, String.format("%015d_%04d%s", System.currentTimeMillis(), fileCounter % 10000,
					TRACE_SUFFIX));
		} while (file.exists());
		return file;
	}
}
