package com.galvavel.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Null-safe equality: two nulls are equal. */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** The MD5 digest of the UTF-8 bytes of s, as lower-case hex. */
	public static String md5(String s) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		byte[] hash = digest.digest(s.getBytes(UTF8));
		StringBuilder sb = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	/** The whole file as UTF-8 text, unchanged. */
	public static String readFromFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return new String(out.toByteArray(), UTF8);
		} finally {
			in.close();
		}
	}

	/** Replaces the file's content with text (UTF-8), creating its parent folders. */
	public static void writeToFile(File file, String text) throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create " + parent);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes(UTF8));
		} finally {
			out.close();
		}
	}

	/**
	 * Renames from to to; when that fails (e.g. across file systems) copies and deletes the
	 * original. False, with to removed again, when the file could not be moved.
	 */
	public static boolean moveFile(File from, File to) {
		if (from.renameTo(to)) {
			return true;
		}
		try {
			InputStream in = new FileInputStream(from);
			try {
				OutputStream out = new FileOutputStream(to);
				try {
					copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			to.delete();
			return false;
		}
		if (!from.delete()) {
			to.delete();
			return false;
		}
		return true;
	}

	public static String join(String[] parts, char separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
