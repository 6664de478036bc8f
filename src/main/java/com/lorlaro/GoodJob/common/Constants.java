package com.lorlaro.GoodJob.common;

import android.os.Environment;

import java.io.File;

public class Constants {
	/** the app's folder on external storage */
	public static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "GoodJob";
	/** where the books are decoded */
	public static final String BOOK_PATH = ROOT + File.separator + "book";
}
