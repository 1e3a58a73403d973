/*
 * Reads the single object stored in a photo's meta file and returns it as this package's
 * ImageMeta. getImageMeta wraps the file in an ObjectInputStream whose resolveClass lets through
 * only the names isMetaClass accepts and whose resolveProxyClass refuses everything. Objects
 * written with the photosafeclone ImageMeta are rebuilt field by field through copyImageMeta. The
 * file stream is closed on every path, including a failed header read.
 */
package com.galvavel.photosafe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

public class ImageMetaUtil {
	/**
	 * Only the first object in the file is read, and any type other than the two ImageMeta classes
	 * ends in ClassNotFoundException.
	 */
	public static ImageMeta getImageMeta(File metaFile) throws StreamCorruptedException, IOException, FileNotFoundException, OptionalDataException, ClassNotFoundException {
		FileInputStream fileStream = new FileInputStream(metaFile);
		try {
			ObjectInputStream inputStream = new ObjectInputStream(fileStream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Every class descriptor in the stream passes this check before it is loaded,
					// including the types of fields such as a Date. One rejected name aborts
					// readObject with InvalidClassException.
					if (!isMetaClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in meta file");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					// Any dynamic proxy descriptor fails the read, whatever interfaces it lists.
					throw new InvalidClassException("Unexpected proxy class in meta file");
				}
			};
			Object object = inputStream.readObject();
			if (object instanceof ImageMeta) {
				return (ImageMeta)object;
			}
			// Meta files written with the com.galvavel.photosafeclone class are converted to this
			// package's ImageMeta.
			if (object instanceof com.galvavel.photosafeclone.ImageMeta) {
				return copyImageMeta((com.galvavel.photosafeclone.ImageMeta)object);
			}
			// A top-level String or Date gets past resolveClass but still ends here, because only
			// the two ImageMeta types are returned.
			throw new ClassNotFoundException("Cannot handle object of type " + object.getClass().getName());
		} finally {
			// A header that cannot be read still closes the file.
			fileStream.close();
		}
	}

	/**
	 * Array names are unwrapped before the package test, e.g. "[[Ljava.lang.String;" loses "[["
	 * and then "L" and ";" to give "java.lang.String", whose package java.lang is accepted.
	 */
	private static boolean isMetaClass(String name) {
		if (name.startsWith("[")) {
			name = name.replaceFirst("^\\[+", "");
			// After the brackets are gone, one character left is a primitive array such as "[I",
			// and it is accepted.
			if (name.length() == 1) {
				return true;
			}
			if (name.startsWith("L") && name.endsWith(";")) {
				name = name.substring(1, name.length() - 1);
			}
		}
		int lastDot = name.lastIndexOf('.');
		// A name with no dot has an empty package, which matches nothing. Subpackages such as
		// java.lang.reflect are compared whole and so do not match java.lang.
		String pkg = lastDot < 0 ? "" : name.substring(0, lastDot);
		return pkg.equals("com.galvavel.photosafe") || pkg.equals("com.galvavel.photosafeclone")
				|| pkg.equals("java.lang") || name.equals("java.util.Date");
	}

	/**
	 * Converts meta data stored with the com.galvavel.photosafeclone class.
	 * @param o com.galvavel.photosafeclone.ImageMeta object
	 * @return com.galvavel.photosafe.ImageMeta object
	 */
	private static ImageMeta copyImageMeta(com.galvavel.photosafeclone.ImageMeta o) {
		return new ImageMeta(o.getTitle(), o.getDisplayName(), o.getDescription(), o.getDateTaken(), o.getMimeType(), o.getData());
	}
}
