/*
 * One loaded app-install ad as the bridge exposes it: text and image getters for the library to
 * read, the bridge's own ad view, and registerView to attach the app's views, with its listener
 * handing over each loaded ad.
 */
package com.dormetix.ad.google.nativead;

import android.view.ViewGroup;

import java.util.List;

public interface NativeAppInstallAdAdapter {

	CharSequence getHeadline();

	CharSequence getBody();

	List<GGNativeAdAdapter.Image> getImages();

	GGNativeAdAdapter.Image getIcon();

	CharSequence getCallToAction();

	CharSequence getStore();

	CharSequence getPrice();

	/**
	 * @return null when the ad has no rating
	 */
	Double getStarRating();

	ViewGroup getAdView();

	void registerView(GGNativeAdAdapter.AdViewElements elements);

	interface OnAppInstallAdLoadedListenerAdapter {
		void onAppInstallAdLoaded(NativeAppInstallAdAdapter adapter);
	}
}
