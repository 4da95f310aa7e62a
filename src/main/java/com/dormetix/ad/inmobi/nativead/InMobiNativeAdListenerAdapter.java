package com.dormetix.ad.inmobi.nativead;

/**
 * Load events of the InMobi bridge; each does nothing unless overridden.
 */
public abstract class InMobiNativeAdListenerAdapter {

	public void onAdLoadSucceeded(InMobiNativeAdapter adapter) {
	}

	public void onAdLoadFailed(InMobiNativeAdapter adapter, int statusCode, String statusName, String errorMsg) {
	}
}
