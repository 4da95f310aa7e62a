/*
 * Reports whether external storage is mounted by comparing its state with MEDIA_MOUNTED.
 */
package com.dormetix.common;

import android.os.Environment;

public class SdCardUtils {

	public static boolean isSdCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
