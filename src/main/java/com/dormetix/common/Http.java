package com.dormetix.common;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Plain HTTP GET requests.
 */
public class Http {
	private static final String TAG = "Hola.Http";
	private static final int TIMEOUT = 10000;

	private Context mContext;

	public Http(Context context) {
		mContext = context;
	}

	/**
	 * @return the body as text, or null on any failure or a status other than 200
	 */
	public String get(String url, Map<String, String> params) {
		InputStream is = null;
		try {
			is = open(url, params);
			return is == null ? null : IOUtils.toString(is, 0);
		} catch (Exception e) {
			Logger.e(TAG, "get error:" + url, e);
			return null;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Writes the body into the target file, making its folder. A failed download leaves no file.
	 */
	public boolean get(String url, Map<String, String> params, File target) {
		try {
			InputStream is = open(url, params);
			if (is != null) {
				IOUtils.copyInputStreamToFile(is, target);
				return true;
			}
		} catch (Exception e) {
			Logger.e(TAG, "download error:" + url, e);
		}
		FileUtils.deleteQuietly(target);
		return false;
	}

	private InputStream open(String url, Map<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder(url);
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(entry.getKey()).append('=')
						.append(java.net.URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}
		HttpURLConnection conn = NetworkUtils.createHttpUrlConnection(mContext, sb.toString());
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			return null;
		}
		return conn.getInputStream();
	}
}
