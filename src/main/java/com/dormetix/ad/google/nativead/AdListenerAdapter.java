package com.dormetix.ad.google.nativead;

/**
 * Ad events of the Google bridge; each does nothing unless overridden.
 */
public abstract class AdListenerAdapter {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
