/*
 * True only when external storage is mounted for both reading and writing.
 */
package com.caltanex.muzammilhasballah;

import android.os.Environment;

public class StorageUtils {

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
