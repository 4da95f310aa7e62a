package com.dormetix.ad.inmobi.nativead;

import android.content.Context;
import android.view.View;

import java.util.Map;

/**
 * The API between the library and the InMobi bridge jar, which implements it as
 * com.dormetix.ad.inmobi.nativead.impl.InMobiNativeAdapterImpl.
 */
public interface InMobiNativeAdapter {

	void init(Context context, long placementId);

	void setListener(InMobiNativeAdListenerAdapter listener);

	void loadAd();

	/**
	 * @return the ad's content, a JSON string
	 */
	Object getAdContent();

	void bind(View view);

	void unbind(View view);

	void reportAdClick(Map<String, String> params);
}
