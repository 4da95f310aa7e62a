// Stand-in for the Google ads bridge jar's GGNativeAdImpl (Google Mobile Ads), an ad service not
// rebuilt here. A load answers onAdFailedToLoad(3, no fill) unless a test served an app-install or
// a content ad for the ad unit id; each served ad is handed out once. Callbacks come on the main
// looper. A click on a registered view is reported as onAdOpened.
package com.dormetix.ad.google.nativead.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dormetix.ad.google.nativead.AdListenerAdapter;
import com.dormetix.ad.google.nativead.GGNativeAdAdapter;
import com.dormetix.ad.google.nativead.NativeAppInstallAdAdapter;
import com.dormetix.ad.google.nativead.NativeContentAdAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GGNativeAdImpl implements GGNativeAdAdapter {
    public static final int ERROR_CODE_NO_FILL = 3;
    private static final Map<String, LinkedList<Ad>> SERVED = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Context mContext;
    private String mAdUnitId;
    private NativeAppInstallAdAdapter.OnAppInstallAdLoadedListenerAdapter mAppInstallListener;
    private NativeContentAdAdapter.OnContentAdLoadedListenerAdapter mContentListener;
    private AdListenerAdapter mAdListener;

    /** A test's call: the next load for the ad unit id gets this app-install ad. */
    public static void serveAppInstallAd(String adUnitId, CharSequence headline, CharSequence body,
            CharSequence callToAction, CharSequence store, CharSequence price, Double starRating, Image icon,
            Image image) {
        Ad ad = new Ad(headline, body, callToAction, image, icon);
        ad.mStore = store;
        ad.mPrice = price;
        ad.mStarRating = starRating;
        serve(adUnitId, ad);
    }

    /** A test's call: the next load for the ad unit id gets this content ad. */
    public static void serveContentAd(String adUnitId, CharSequence headline, CharSequence body,
            CharSequence callToAction, CharSequence advertiser, Image logo, Image image) {
        Ad ad = new Ad(headline, body, callToAction, image, logo);
        ad.mAdvertiser = advertiser;
        ad.mContent = true;
        serve(adUnitId, ad);
    }

    private static synchronized void serve(String adUnitId, Ad ad) {
        SERVED.computeIfAbsent(adUnitId, k -> new LinkedList<>()).add(ad);
    }

    private static synchronized Ad take(String adUnitId, boolean appInstall, boolean content) {
        LinkedList<Ad> ads = SERVED.get(adUnitId);
        if (ads != null) {
            for (Ad ad : ads) {
                if (ad.mContent ? content : appInstall) {
                    ads.remove(ad);
                    return ad;
                }
            }
        }
        return null;
    }

    @Override
    public void init(Context context, String adUnitId) {
        mContext = context;
        mAdUnitId = adUnitId;
    }

    @Override
    public void setImageOrientation(int orientation) {
    }

    @Override
    public void setReturnUrlsForImageAssets(boolean returnUrls) {
    }

    @Override
    public void setAppInstallAdEnable(NativeAppInstallAdAdapter.OnAppInstallAdLoadedListenerAdapter listener) {
        mAppInstallListener = listener;
    }

    @Override
    public void setContentAdEnable(NativeContentAdAdapter.OnContentAdLoadedListenerAdapter listener) {
        mContentListener = listener;
    }

    @Override
    public void setAdListener(AdListenerAdapter listener) {
        mAdListener = listener;
    }

    @Override
    public void loadAd() {
        final Ad ad = take(mAdUnitId, mAppInstallListener != null, mContentListener != null);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (ad == null) {
                    mAdListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                    return;
                }
                ad.mAdView = new FrameLayout(mContext);
                ad.mAdListener = mAdListener;
                if (ad.mContent) {
                    mContentListener.onContentAdLoaded(ad);
                } else {
                    mAppInstallListener.onAppInstallAdLoaded(ad);
                }
                mAdListener.onAdLoaded();
            }
        });
    }

    /** An image asset: its URL and, where the SDK fetched it, its drawable. */
    public static class ImageImpl implements Image {
        private final Uri mUri;
        private final Drawable mDrawable;

        public ImageImpl(Uri uri, Drawable drawable) {
            mUri = uri;
            mDrawable = drawable;
        }

        @Override
        public Uri getUri() {
            return mUri;
        }

        @Override
        public Drawable getDrawable() {
            return mDrawable;
        }
    }

    private static class Ad implements NativeAppInstallAdAdapter, NativeContentAdAdapter {
        private final CharSequence mHeadline, mBody, mCallToAction;
        private final Image mImage, mIconOrLogo;
        private CharSequence mStore, mPrice, mAdvertiser;
        private Double mStarRating;
        private boolean mContent;
        private ViewGroup mAdView;
        private AdListenerAdapter mAdListener;

        Ad(CharSequence headline, CharSequence body, CharSequence callToAction, Image image, Image iconOrLogo) {
            mHeadline = headline;
            mBody = body;
            mCallToAction = callToAction;
            mImage = image;
            mIconOrLogo = iconOrLogo;
        }

        @Override
        public CharSequence getHeadline() {
            return mHeadline;
        }

        @Override
        public CharSequence getBody() {
            return mBody;
        }

        @Override
        public List<Image> getImages() {
            return mImage == null ? Collections.<Image>emptyList() : Collections.singletonList(mImage);
        }

        @Override
        public Image getIcon() {
            return mIconOrLogo;
        }

        @Override
        public Image getLogo() {
            return mIconOrLogo;
        }

        @Override
        public CharSequence getCallToAction() {
            return mCallToAction;
        }

        @Override
        public CharSequence getStore() {
            return mStore;
        }

        @Override
        public CharSequence getPrice() {
            return mPrice;
        }

        @Override
        public CharSequence getAdvertiser() {
            return mAdvertiser;
        }

        @Override
        public Double getStarRating() {
            return mStarRating;
        }

        @Override
        public ViewGroup getAdView() {
            return mAdView;
        }

        @Override
        public void registerView(AdViewElements elements) {
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdListener.onAdOpened();
                }
            };
            for (View view : new View[] {elements.headlineView, elements.bodyView, elements.callToActionView,
                    elements.iconView, elements.imageView}) {
                if (view != null) {
                    view.setOnClickListener(onClick);
                }
            }
        }
    }
}
