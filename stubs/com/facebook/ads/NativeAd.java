// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an ad service not rebuilt here.
// Every load answers no fill unless a test served an ad for the placement id with serve(); each
// served ad is handed out once. Callbacks come on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * serve queues a detached NativeAd holding the given values under its placement id. loadAd takes
 * the head of that queue at call time, then on the main looper either copies its fields into this
 * ad with fillFrom or reports NO_FILL, and drops the result if no listener is set by then.
 * registerViewForInteraction logs the impression at once and routes clicks on the given views to
 * onAdClicked until unregisterView or destroy.
 */
public class NativeAd implements Ad {
    private static final Map<String, LinkedList<NativeAd>> SERVED = new HashMap<>();
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String mPlacementId;
    private AdListener mAdListener;
    private ImpressionListener mImpressionListener;
    private List<View> mViews;
    private String mTitle, mBody, mCallToAction;
    private Image mIcon, mCover;
    private Rating mRating;

    public NativeAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    /** A test's call: the next load for placementId gets an ad with these values. */
    public static synchronized void serve(String placementId, String title, String body, String callToAction,
            String iconUrl, String coverUrl, Rating rating) {
        NativeAd ad = new NativeAd(null, placementId);
        ad.mTitle = title;
        ad.mBody = body;
        ad.mCallToAction = callToAction;
        ad.mIcon = iconUrl == null ? null : new Image(iconUrl);
        ad.mCover = coverUrl == null ? null : new Image(coverUrl);
        ad.mRating = rating;
        SERVED.computeIfAbsent(placementId, k -> new LinkedList<>()).add(ad);
    }

    static synchronized NativeAd take(String placementId) {
        LinkedList<NativeAd> ads = SERVED.get(placementId);
        return ads == null ? null : ads.poll();
    }

    void fillFrom(NativeAd served) {
        mTitle = served.mTitle;
        mBody = served.mBody;
        mCallToAction = served.mCallToAction;
        mIcon = served.mIcon;
        mCover = served.mCover;
        mRating = served.mRating;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void setImpressionListener(ImpressionListener listener) {
        mImpressionListener = listener;
    }

    @Override
    public void loadAd() {
        final NativeAd served = take(mPlacementId);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener == null) {
                    return;
                }
                if (served == null) {
                    mAdListener.onError(NativeAd.this, AdError.NO_FILL);
                } else {
                    fillFrom(served);
                    mAdListener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public void registerViewForInteraction(View container, List<View> views) {
        mViews = views;
        for (View view : views) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdListener != null) {
                        mAdListener.onAdClicked(NativeAd.this);
                    }
                }
            });
        }
        if (mImpressionListener != null) {
            mImpressionListener.onLoggingImpression(this);
        }
    }

    public void unregisterView() {
        if (mViews != null) {
            for (View view : mViews) {
                view.setOnClickListener(null);
            }
            mViews = null;
        }
    }

    @Override
    public void destroy() {
        unregisterView();
        mAdListener = null;
    }

    public String getAdTitle() {
        return mTitle;
    }

    public String getAdBody() {
        return mBody;
    }

    public String getAdCallToAction() {
        return mCallToAction;
    }

    public Image getAdIcon() {
        return mIcon;
    }

    public Image getAdCoverImage() {
        return mCover;
    }

    public Rating getAdStarRating() {
        return mRating;
    }

    public static class Image {
        private final String mUrl;

        public Image(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }
    }

    public static class Rating {
        private final double mValue, mScale;

        public Rating(double value, double scale) {
            mValue = value;
            mScale = scale;
        }

        public double getValue() {
            return mValue;
        }

        public double getScale() {
            return mScale;
        }
    }
}
