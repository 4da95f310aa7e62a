/*
 * Network helpers over Android's ConnectivityManager and java.net.URL: both status queries share
 * getActiveNetworkInfo, which yields null when the service or an active network is absent, and
 * createHttpUrlConnection opens a connection without setting timeouts, leaving those to the
 * caller.
 */
package com.dormetix.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

	public static HttpURLConnection createHttpUrlConnection(Context context, String url) throws IOException {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	/**
	 * @return the active network's type name (e.g. "WIFI"), or null when there is none
	 */
	public static String getNetWorkType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info == null ? null : info.getTypeName();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// A network that exists but is not yet connected counts as unavailable.
		return info != null && info.isConnected();
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
