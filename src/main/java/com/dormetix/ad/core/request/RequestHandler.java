package com.dormetix.ad.core.request;

import com.dormetix.ad.core.access.NativeAdAccess;

/**
 * Loads a native ad and reports the result to the given listener.
 *
 */
public interface RequestHandler {
	void loadAd(NativeAdAccess.NativeAdAccessListener customAdListener);

    void destroy();
}
