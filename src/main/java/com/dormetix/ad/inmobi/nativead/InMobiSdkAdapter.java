package com.dormetix.ad.inmobi.nativead;

import android.content.Context;

/**
 * Global set-up of the InMobi SDK, implemented by the bridge jar as
 * com.dormetix.ad.inmobi.nativead.impl.InMobiSdkAdapterImpl.
 */
public interface InMobiSdkAdapter {

	void initGlobal(Context context, LogLevel logLevel, String accountId);

	enum LogLevel {
		DEBUG, ERROR
	}
}
