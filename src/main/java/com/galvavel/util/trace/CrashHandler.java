package com.galvavel.util.trace;

import android.content.Context;
import android.os.Build;

import com.galvavel.util.StringUtil;
import com.galvavel.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the reports DefaultExceptionHandler saved to the vendor's crash endpoint.
 */
public class CrashHandler {
	private static final Logger logger = Logger.getLogger(CrashHandler.class);

	static final String TRACE_URL = "http://app-vendor.example/photosafe/trace";

	private static final int TIMEOUT_MILLIS = 10000;

	public interface OnStackTraceSubmittedListener {
		void onSubmitted();
	}

	/**
	 * Posts each saved report on a new thread; a report answered 2xx is deleted, the others stay for
	 * the next time. The listener is called once on that thread, whatever happened.
	 */
	public static void submitStackTracesAsync(Context context, final OnStackTraceSubmittedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				try {
					submitStackTraces();
				} catch (Throwable t) {
					logger.error("Cannot submit stack traces", t);
				} finally {
					if (listener != null) {
						listener.onSubmitted();
					}
				}
			}
		}, "CrashHandler").start();
	}

	public static String getSystemInfo() {
		return "Device = " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
				+ "Android = " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
	}

	/**
	 * Synchronized so that two submissions never send the same report twice.
	 */
	private static synchronized void submitStackTraces() throws IOException {
		for (File file : DefaultExceptionHandler.getTraceFiles()) {
			String report = StringUtil.readFromFile(file);
			// An unreachable endpoint throws here and ends this round; the reports stay.
			int code = post(report);
			if (code >= 200 && code < 300) {
				logger.info("Sent " + file.getName());
				if (!file.delete()) {
					logger.error("Cannot delete sent report " + file);
				}
			} else {
				logger.error("Report " + file.getName() + " answered " + code);
			}
		}
	}

	private static int post(String report) throws IOException {
		byte[] body = report.getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(TRACE_URL).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			return conn.getResponseCode();
		} finally {
			conn.disconnect();
		}
	}
}
