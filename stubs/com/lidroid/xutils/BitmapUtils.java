/* Stands in for xUtils 2's BitmapUtils, which no registry here serves: only the calls this app makes. */
package com.lidroid.xutils;

import android.content.Context;

public class BitmapUtils {
	private Context mContext;
	private boolean mDiskCacheEnabled = true;

	public BitmapUtils(Context context) {
		mContext = context;
	}

	/**
	 * Only stored here, never read; xUtils applies it.
	 */
	public BitmapUtils configDiskCacheEnabled(boolean enabled) {
		mDiskCacheEnabled = enabled;
		return this;
	}
}
