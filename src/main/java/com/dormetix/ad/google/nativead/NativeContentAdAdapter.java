/*
 * One loaded content ad from the bridge; unlike the app-install ad it carries a logo and an
 * advertiser in place of icon, store, price and rating.
 */
package com.dormetix.ad.google.nativead;

import android.view.ViewGroup;

import java.util.List;

public interface NativeContentAdAdapter {

	CharSequence getHeadline();

	CharSequence getBody();

	List<GGNativeAdAdapter.Image> getImages();

	GGNativeAdAdapter.Image getLogo();

	CharSequence getCallToAction();

	CharSequence getAdvertiser();

	ViewGroup getAdView();

	void registerView(GGNativeAdAdapter.AdViewElements elements);

	interface OnContentAdLoadedListenerAdapter {
		void onContentAdLoaded(NativeContentAdAdapter adapter);
	}
}
