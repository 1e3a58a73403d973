/*
 * Holds only the MediaType enum, which separates video from picture media.
 */
package com.galvavel.photosafe;

public class PhotoScanUtil
{
	public static enum MediaType {
		Video,
		Picture
	}

}
