// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an ad service not rebuilt here.
// loadAds() takes up to the asked count of the ads served for the placement id (NativeAd.serve).
package com.facebook.ads;

import android.content.Context;

import java.util.LinkedList;

public class NativeAdsManager {
    private final Context mContext;
    private final String mPlacementId;
    private final int mCount;
    private final LinkedList<NativeAd> mAds = new LinkedList<>();
    private Listener mListener;

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError error);
    }

    public NativeAdsManager(Context context, String placementId, int count) {
        mContext = context;
        mPlacementId = placementId;
        mCount = count;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void loadAds() {
        for (NativeAd served; mAds.size() < mCount && (served = NativeAd.take(mPlacementId)) != null; ) {
            NativeAd ad = new NativeAd(mContext, mPlacementId);
            ad.fillFrom(served);
            mAds.add(ad);
        }
        NativeAd.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (mAds.isEmpty()) {
                    mListener.onAdError(AdError.NO_FILL);
                } else {
                    mListener.onAdsLoaded();
                }
            }
        });
    }

    /** @return the next loaded ad, or null when none is left */
    public NativeAd nextNativeAd() {
        return mAds.poll();
    }
}
