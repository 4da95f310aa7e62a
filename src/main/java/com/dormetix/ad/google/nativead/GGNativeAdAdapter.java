package com.dormetix.ad.google.nativead;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

/**
 * The API between the library and the Google ads bridge jar, which implements it as
 * com.dormetix.ad.google.nativead.impl.GGNativeAdImpl.
 */
public interface GGNativeAdAdapter {

	void init(Context context, String adUnitId);

	void setImageOrientation(int orientation);

	void setReturnUrlsForImageAssets(boolean returnUrls);

	void setAppInstallAdEnable(NativeAppInstallAdAdapter.OnAppInstallAdLoadedListenerAdapter listener);

	void setContentAdEnable(NativeContentAdAdapter.OnContentAdLoadedListenerAdapter listener);

	void setAdListener(AdListenerAdapter listener);

	void loadAd();

	interface Image {
		Uri getUri();

		Drawable getDrawable();
	}

	/**
	 * The app's views of one ad, handed to registerView; the bridge registers each non-null one.
	 */
	class AdViewElements {
		public View headlineView;
		public View bodyView;
		public View callToActionView;
		public View iconView;
		public View imageView;
	}
}
