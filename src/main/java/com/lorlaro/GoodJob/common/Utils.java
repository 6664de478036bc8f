package com.lorlaro.GoodJob.common;

import java.io.File;
import java.io.FileFilter;

public class Utils {

	/**
	 * deletes the files under dir that the filter accepts, going into the folders it accepts
	 */
	public static void deleteFile(File dir, FileFilter filter) {
		File[] files = dir.listFiles(filter);
		// Null when dir is not a folder or can't be read.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteFile(file, filter);
			} else {
				// Folders stay, even emptied ones, and a failed delete is ignored.
				file.delete();
			}
		}
	}
}
