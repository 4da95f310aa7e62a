/*
 * Static pass-throughs to Apache Commons IO's FileUtils for deleting without exceptions, computing
 * a file's CRC32 and moving a file.
 */
package com.dormetix.common;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	public static boolean deleteQuietly(File file) {
		return org.apache.commons.io.FileUtils.deleteQuietly(file);
	}

	public static long checksumCRC32(File file) throws IOException {
		return org.apache.commons.io.FileUtils.checksumCRC32(file);
	}

	public static void moveFile(File src, File dest) throws IOException {
		org.apache.commons.io.FileUtils.moveFile(src, dest);
	}
}
