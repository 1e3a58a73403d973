/*
 * Keeps a fixed list of the image files that SdcardUtil.listFilesByFreshness returns for the given
 * directories and filter, in that order. Files that no longer exist when the adapter is built are
 * dropped. Positions index this list, which stays the same until a new adapter is built.
 */
package com.galvavel.photosafe;

import com.galvavel.util.log.Logger;
import com.galvavel.util.sdcard.SdcardUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class PrivateFileAdapter
{

	private static final Logger logger = Logger
			.getLogger(PrivateFileAdapter.class);

	private ArrayList<File> imageFiles;

	public PrivateFileAdapter(FilenameFilter nameFilter, File[] imageDirs)
	{
		logger.info("initialization");
		imageFiles = getExistingImages(SdcardUtil.listFilesByFreshness(
				imageDirs, nameFilter));
	}

	private ArrayList<File> getExistingImages(List<File> imageFiles)
	{
		ArrayList<File> result = new ArrayList<File>(imageFiles.size());
		for (File imageFile : imageFiles)
		{
			if (imageFile.exists()) result.add(imageFile);
		}
		return result;
	}

	public File getFileAtPosition(int position)
	{
		// An out-of-range position makes ArrayList.get throw IndexOutOfBoundsException.
		return imageFiles.get(position);
	}

	public int getCount()
	{
		return imageFiles.size();
	}

}
