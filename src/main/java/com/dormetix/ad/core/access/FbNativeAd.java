/*
 * Wraps a com.facebook.ads NativeAd behind NativeAdAccess; the constructor registers this object
 * as the SDK ad's ad listener and impression listener. SDK callbacks go straight to the
 * NativeAdAccessListener and the optional ImpressionListener, on whatever thread the SDK uses,
 * with no Handler hop. Content getters read directly from the SDK ad. The timestamp recorded in
 * onAdLoaded drives isExpired.
 */
package com.dormetix.ad.core.access;

import android.content.Context;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.ImpressionListener;
import com.facebook.ads.NativeAd;
import com.dormetix.ad.core.AdSettings;
import com.dormetix.common.Logger;

import java.util.List;

public class FbNativeAd implements AdListener, ImpressionListener, NativeAdAccess {
    private static final String TAG = "Hola.ad.FbNativeAd";

    private String mAdType = null;
    private NativeAd mNativeAd;
    private Context mContext;
    private String mFbPlacementId;
    private NativeAdAccessListener mCustomAdListener;
    private ImpressionListener mCustomImpressionListener;
    /**
     * Zero until onAdLoaded runs; isExpired treats zero as expired.
     */
    private long mLoadedTimestamp;

    public FbNativeAd(Context context, String placementId, String adType) {
        Logger.d(TAG, "load FbNativeAd: " + placementId);
        // The SDK ad is created eagerly here, which is why isValid can return true without further
        // checks.
        mNativeAd = new NativeAd(context, placementId);
        mFbPlacementId = placementId;
        mContext = context;
        this.mAdType = adType;
        mNativeAd.setAdListener(this);
        mNativeAd.setImpressionListener(this);
    }


    /**
     * An optional second listener that receives every impression after it is logged.
     */
    public void setImpressionListener(ImpressionListener impressionListener) {
        mCustomImpressionListener = impressionListener;
    }

    @Override
    public void loadAd() {
        mNativeAd.loadAd();
        mStartLoadTimestamp = System.currentTimeMillis();
    }

    @Override
    public void registerViewForInteraction(View containerView, List<View> clickableViews) {
        mNativeAd.registerViewForInteraction(containerView, clickableViews);
    }


    @Override
    public void onAdClicked(Ad ad) {
        if (mCustomAdListener != null)
            mCustomAdListener.onAdClicked(this);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Logger.d(TAG, "onAdLoaded");
        // The time is recorded before the listener is told, so a listener that checks isExpired
        // sees the fresh load.
        mLoadedTimestamp = System.currentTimeMillis();
        if (mCustomAdListener != null)
            mCustomAdListener.onAdLoaded(this);
    }

    @Override
    public void onError(Ad ad, AdError error) {
        Logger.d(TAG, "onAdError:" + error.getErrorMessage() + this + " errorCode:" + error.getErrorCode());
        // The SDK ad is destroyed before the listener is notified; the listener gets the SDK's own
        // code and message.
        destroy();
        if (mCustomAdListener != null)
            mCustomAdListener.onError(this, error.getErrorCode(), error.getErrorMessage());
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        // The log reads the title through a cast to NativeAd, so the ad passed in must be a
        // NativeAd.
        Logger.d(TAG, "onLoggingImpression:" + ((NativeAd) ad).getAdTitle());
        if (mCustomImpressionListener != null)
            mCustomImpressionListener.onLoggingImpression(ad);
    }


    @Override
    public void destroy() {
        // Any Throwable from the SDK is swallowed so that callers such as onError carry on.
        try {
            mNativeAd.destroy();
        } catch (Throwable t) {
        }
    }


    @Override
    public String getIconUrl() {
        if (mNativeAd.getAdIcon() != null) {
            return mNativeAd.getAdIcon().getUrl();
        } else {
            return null;
        }
    }


    @Override
    public String getCoverUrl() {
        if (mNativeAd.getAdCoverImage() != null) {
            return mNativeAd.getAdCoverImage().getUrl();
        } else {
            return null;
        }
    }


    @Override
    public String getTitle() {
        return mNativeAd.getAdTitle();
    }


    @Override
    public String getText() {
        return mNativeAd.getAdBody();
    }


    @Override
    public float getRate() {
        // Rescales to five stars: a value of 4 on scale 5 gives 4 / (5 / 5) = 4, and 8 on scale 10
        // gives 8 / (10 / 5) = 4.
        NativeAd.Rating rating = mNativeAd.getAdStarRating();
        if (rating != null) {
            // normalize to a 5-star scale
            return (float) (rating.getValue() / (rating.getScale() / 5d));
        }
        // With no rating the result is 0 rather than null.
        return 0;
    }


    @Override
    public String getCallToAction() {
        return mNativeAd.getAdCallToAction();
    }


    @Override
    public void unregisterViews() {
        mNativeAd.unregisterView();
    }


    @Override
    public void setAdListener(NativeAdAccessListener listener) {
        mCustomAdListener = listener;
    }


    @Override
    public boolean isValid() {
        return true;
    }


    @Override
    public boolean handleDownloadByParent() {
        return true;
    }


    long mStartLoadTimestamp;

    @Override
    public boolean isExpired() {
        // Uses the same rule as the other adapters: no load yet, or load age beyond AdSettings'
        // expire time for this ad type.
        if (mLoadedTimestamp == 0 || System.currentTimeMillis() - mLoadedTimestamp > AdSettings.getExpireTime(mAdType)) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public String getStatOfferId() {
        // Unlike the other adapters, the stat id is the fixed string "fb" and not the ad type.
        return "fb";
    }


    /**
     * Gives callers the underlying SDK ad for features this interface does not cover.
     */
    public NativeAd getNativeAdObj() {
        return mNativeAd;
    }


    public String getFbPlacementId() {
        return mFbPlacementId;
    }


    @Override
    public String getAdType() {
        return mAdType;
    }


    @Override
    public boolean handleShownStatByParent() {
        return true;
    }

}
