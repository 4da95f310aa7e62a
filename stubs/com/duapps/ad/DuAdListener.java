// Stand-in for the DU ad SDK (com.duapps.ad), an ad service not rebuilt here.
package com.duapps.ad;

public interface DuAdListener {
    void onError(DuNativeAd ad, AdError error);

    void onAdLoaded(DuNativeAd ad);

    void onClick(DuNativeAd ad);
}
