package com.dormetix.common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IOUtils {

	/**
	 * Reads the stream as UTF-8 text.
	 * @param bufferSize read buffer size; 0 or less takes the default
	 */
	public static String toString(InputStream is, int bufferSize) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[bufferSize > 0 ? bufferSize : 4096];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static void closeQuietly(Closeable closeable) {
		org.apache.commons.io.IOUtils.closeQuietly(closeable);
	}

	/**
	 * Copies the stream into the file, making its folder, and closes the stream.
	 */
	public static void copyInputStreamToFile(InputStream is, File file) throws IOException {
		org.apache.commons.io.FileUtils.copyInputStreamToFile(is, file);
	}
}
