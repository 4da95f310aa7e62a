/*
 * Wraps a native ad adapter from a factory behind NativeAdAccess. The constructor builds and
 * configures the adapter, and loadAd registers callbacks for two ad formats plus a general
 * listener before it starts the request. The format callback that fires copies the ad's assets
 * into fields and reports one result, success or error, to the custom listener; mDone keeps it to
 * one. Once loaded, wrapperContentView moves a caller's view inside the adapter's ad view, which
 * takes its place in the parent, and removeAdView reverses this. registerView hands element views
 * to the loaded adapter and records one shown stat, which unregisterViews resets.
 */
package com.dormetix.ad.core.access;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dormetix.ad.core.AdSettings;
import com.dormetix.ad.core.HolaNativeAd;
import com.dormetix.ad.core.access.loader.GGNativeAdFactory;
import com.dormetix.ad.core.support.GGAdHolder;
import com.dormetix.ad.core.utils.AdStatHelper;
import com.dormetix.ad.google.nativead.AdListenerAdapter;
import com.dormetix.ad.google.nativead.GGNativeAdAdapter;
import com.dormetix.ad.google.nativead.GGNativeAdAdapter.AdViewElements;
import com.dormetix.ad.google.nativead.GGNativeAdAdapter.Image;
import com.dormetix.ad.google.nativead.NativeAppInstallAdAdapter;
import com.dormetix.ad.google.nativead.NativeContentAdAdapter;
import com.dormetix.common.Logger;

import java.util.List;

public class GGNativeAd implements NativeAdAccess, GGAdHolder.GGContentAdHolder,
        GGAdHolder.GGAppInstallAdHolder, HolaNativeAd.RegisterHandler {
    private static final String TAG = "Hola.ad.GGNativeAd";

    public static final boolean IS_ENABLE = true;
    /**
     * Mirrors IS_ENABLE and decides whether loadAd also registers the content-ad callback.
     */
    private static final boolean IS_CONTENT_AD_ENABLE = IS_ENABLE;

    private String mHolaPlacementId = null;
    private String mStatViewId = null;
    private String mAdType = null;
    /**
     * Set by addShowStat and cleared only by unregisterViews, so each registration cycle records
     * at most one shown stat. It is also what hasRegisterInteraction reports.
     */
    private boolean mAddedShownStat;
    private GGNativeAdAdapter mAdapter;
    private NativeAdAccess.NativeAdAccessListener mCustomAdListener;
    private NativeContentAdAdapter mContentAdAdapter;
    private NativeAppInstallAdAdapter mAppInstallAdAdapter;

    private CharSequence mHeadLine;
    private CharSequence mBody;
    private Image mImage;
    private CharSequence mCallToAction;
    private Image mLogo;
    private CharSequence mAdvertiser;
    private Image mIcon;
    private CharSequence mStore;
    private CharSequence mPrice;
    private float mStarRating;
    /**
     * Stays zero until a format callback accepts the ad, and isExpired treats zero as expired.
     */
    private long mLoadedTimestamp;
    private ViewGroup mAdView;
    /**
     * Once a success or an error has been sent to the listener, any later result from the adapter
     * is dropped. Nothing resets this flag.
     */
    private boolean mDone = false;
    /**
     * The custom view now wrapped inside mAdView. removeAdView reads it to know which child to
     * move back out.
     */
    private View mRegisteredView = null;

    public GGNativeAd(Context ctx, String holaPlacementId, String ggPlacementId, String statId,
            String adType) {
        this.mAdType = adType;
        this.mHolaPlacementId = holaPlacementId;
        this.mStatViewId = statId;
        // Any Throwable from the factory or from configuration leaves mAdapter null, so isValid is
        // false and loadAd does nothing.
        try {
            mAdapter = GGNativeAdFactory.getNativeAdInstance(ctx);
            if (mAdapter != null) {
                mAdapter.init(ctx, ggPlacementId);
                mAdapter.setImageOrientation(2);
                // Asks for image URLs. handleDownloadByParent then reports true when an image has
                // a URL but no drawable.
                mAdapter.setReturnUrlsForImageAssets(true);
            }
        } catch (Throwable e) {
            Logger.e(TAG, "init ggNativeAd error:", e);
            mAdapter = null;
        }

        Logger.d(TAG, "init ggNativeAd:"+isValid());
    }

    public String getIconUrl() {
        // App-install ads fill mIcon and content ads fill mLogo, so the logo stands in when there
        // is no icon.
        Image icon = this.mIcon != null ? this.mIcon : this.mLogo;
        if (icon != null && icon.getUri() != null) {
            return icon.getUri().toString();
        }
        return null;
    }

    public String getCoverUrl() {
        if (getImage() != null && getImage().getUri() != null) {
            return getImage().getUri().toString();
        }
        return null;
    }

    public CharSequence getTitle() {
        return mHeadLine;
    }

    public CharSequence getText() {
        return mBody;
    }

    public float getRate() {
        return mStarRating;
    }

    public CharSequence getCallToAction() {
        return mCallToAction;
    }

    @Override
    public void loadAd() {
        if (!isValid()) {
            return;
        }
        // App-install callback. It fills the icon, store, price and rating fields that the content
        // callback leaves alone.
        mAdapter.setAppInstallAdEnable(
                new NativeAppInstallAdAdapter.OnAppInstallAdLoadedListenerAdapter() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAdAdapter adapter) {
                        Logger.d(TAG, "onAppInstallAdLoaded");
                        mAppInstallAdAdapter = adapter;
                        mHeadLine = adapter.getHeadline();
                        mBody = adapter.getBody();
                        List<Image> images = adapter.getImages();
                        // Only the first image is kept. A null or empty list leaves mImage as it
                        // was.
                        if (images != null && images.size() > 0) {
                            mImage = images.get(0);
                        }
                        mIcon = adapter.getIcon();

                        mCallToAction = adapter.getCallToAction();
                        mStore = adapter.getStore();
                        mPrice = adapter.getPrice();
                        // A missing rating becomes 0 rather than keeping the earlier value.
                        if (adapter.getStarRating() != null) {
                            mStarRating = adapter.getStarRating().floatValue();
                        } else {
                            mStarRating = 0;
                        }
                        // Accepted if the image is wider than tall or its size is unknown, or if
                        // the placement allows vertical images. Otherwise the listener gets error
                        // AD_RESULT_INVALID.
                        if (isWideImage() || AdSettings.getAccessConfig().
                                supportVerticalGGImage(mHolaPlacementId)) {
                            onAdLoaded();
                        } else {
                            handleOnError(HolaNativeAd.AD_RESULT_INVALID);
                        }

                    }
                });
        if (IS_CONTENT_AD_ENABLE) {
            // Content callback. It fills mLogo and mAdvertiser instead of the icon, store, price
            // and rating, and then applies the same image-shape test as the app-install path.
            mAdapter.setContentAdEnable(
                    new NativeContentAdAdapter.OnContentAdLoadedListenerAdapter() {
                        @Override
                        public void onContentAdLoaded(NativeContentAdAdapter adapter) {
                            Logger.d(TAG, "onContentAdLoaded");
                            mContentAdAdapter = adapter;
                            mHeadLine = adapter.getHeadline();
                            mBody = adapter.getBody();
                            List<Image> images = adapter.getImages();
                            if (images != null && images.size() > 0) {
                                mImage = images.get(0);
                            }
                            mLogo = adapter.getLogo();
                            mCallToAction = adapter.getCallToAction();
                            mAdvertiser = adapter.getAdvertiser();
                            if (isWideImage() || AdSettings.getAccessConfig().
                                    supportVerticalGGImage(mHolaPlacementId)) {
                                onAdLoaded();
                            } else {
                                handleOnError(HolaNativeAd.AD_RESULT_INVALID);
                            }
                        }
                    });
        }
        // Of these events, only load failures and opens reach the custom listener. A failure goes
        // through handleOnError, so it is ignored once a result has been sent, and an open is
        // reported as a click.
        mAdapter.setAdListener(new AdListenerAdapter() {
            @Override
            public void onAdClosed() {
                Logger.d(TAG, "adListener: onAdClosed");
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.d(TAG, "adListener: onAdFailledToLoad. ErrorCode:" + errorCode);
                super.onAdFailedToLoad(errorCode);
                handleOnError(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                Logger.d(TAG, "adListener: onAdLeftApplication.");
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                Logger.d(TAG, "adListener: onAdLoaded.");
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                Logger.d(TAG, "adListener: onAdOpened.");
                super.onAdOpened();
                if (mCustomAdListener != null) {
                    mCustomAdListener.onAdClicked(GGNativeAd.this);
                }
            }
        });
        mAdapter.loadAd();
    }

    /**
     * Records the shown stat only and ignores both views. Interaction is wired up through
     * registerView with AdViewElements.
     */
    public void registerViewForInteraction(View container, List<View> views) {
        addShowStat();
    }

    public void setAdListener(NativeAdAccessListener listener) {
        this.mCustomAdListener = listener;
    }

    /**
     * Errors while unwrapping are logged, not thrown. Clearing the flag lets the next registerView
     * record a shown stat again.
     */
    @Override
    public void unregisterViews() {
        try {
            removeAdView();
        } catch (Exception e) {
            Logger.e(TAG, "error", e);
        }
        mAddedShownStat = false;
    }

    /**
     * A missing image, a missing drawable or a non-positive dimension counts as wide. For example,
     * 1200x628 gives true, 600x800 gives false and 500x500 gives false.
     */
    public boolean isWideImage() {
        Image image = getImage();
        if (image == null || image.getDrawable() == null
                || image.getDrawable().getIntrinsicHeight() <= 0
                || image.getDrawable().getIntrinsicWidth() <= 0) {
            return true;
        }
        return image.getDrawable().getIntrinsicWidth()
                > image.getDrawable().getIntrinsicHeight();
    }

    @Override
    public void destroy() {
        unregisterViews();
    }

    /**
     * Uses the fixed offer id from getStatOfferId with the stat view id passed to the constructor.
     */
    private void addShowStat() {
        if (!mAddedShownStat) {
            mAddedShownStat = true;
            AdStatHelper.statShown(mStatViewId, getStatOfferId());
        }
    }

    @Override
    public boolean isValid() {
        return mAdapter != null;
    }

    public Image getIcon() {
        return mIcon;
    }

    public CharSequence getStore() {
        return mStore;
    }

    public CharSequence getPrice() {
        return mPrice;
    }

    public float getStarRating() {
        return mStarRating;
    }

    public Image getImage() {
        return mImage;
    }

    public Image getLogo() {
        return mLogo;
    }

    public CharSequence getAdvertiser() {
        return mAdvertiser;
    }

    /**
     * The timestamp is refreshed even when a result was already sent. getAdView runs before the
     * listener so mAdView is cached from the adapter that just loaded.
     */
    private void onAdLoaded() {
        mLoadedTimestamp = System.currentTimeMillis();
        if (mDone) {
            return;
        }
        getAdView();
        mDone = true;
        if (mCustomAdListener != null) {
            mCustomAdListener.onAdLoaded(this);
        }
    }

    /**
     * Sends only the numeric code, prefixed in the message, and only when no result has been sent
     * yet.
     */
    private void handleOnError(int errorCode) {
        if (mDone) {
            return;
        }
        mDone = true;
        if (mCustomAdListener != null) {
            mCustomAdListener.onError(GGNativeAd.this, errorCode,
                    "gg errorcode:" + errorCode);
        }
    }

    public boolean isContentType() {
        return mContentAdAdapter != null;
    }

    @Override
    public boolean handleDownloadByParent() {
        // True if the icon, or the logo when there is no icon, has a URL but no drawable, or if
        // the cover image does. For example, an icon with a URI and a null drawable gives true.
        Image image = mIcon != null ? mIcon : mLogo;
        return (image != null && image.getDrawable() == null
                && !TextUtils.isEmpty(getIconUrl())) || (mImage != null && mImage.getDrawable() == null
                && !TextUtils.isEmpty(getCoverUrl()));
    }

    @Override
    public boolean isExpired() {
        // The elapsed milliseconds are compared with the configured time for mAdType. For example,
        // loaded at t and checked at t+5000 with a limit of 3000 gives expired.
        if (mLoadedTimestamp == 0 || System.currentTimeMillis() - mLoadedTimestamp
                > AdSettings.getExpireTime(mAdType)) {
            return true;
        }
        return false;
    }

    public ViewGroup getAdView() {
        // Cached until removeAdView nulls it. If both adapters are set, the content ad's view wins
        // because it is assigned last.
        if (mAdView == null) {
            if (mAppInstallAdAdapter != null) {
                mAdView = mAppInstallAdAdapter.getAdView();
            }
            if (mContentAdAdapter != null) {
                mAdView = mContentAdAdapter.getAdView();
            }
        }
        return mAdView;
    }

    /**
     * Forwards to whichever adapters have loaded and then records the shown stat once per
     * registration cycle.
     */
    public void registerView(AdViewElements elementViews) {
        if (mAppInstallAdAdapter != null) {
            mAppInstallAdAdapter.registerView(elementViews);
        }
        if (mContentAdAdapter != null) {
            mContentAdAdapter.registerView(elementViews);
        }
        addShowStat();
    }

    @Override
    public String getStatOfferId() {
        return "gg";
    }

    @Override
    public String getAdType() {
        return mAdType;
    }

    /**
     * Uses the custom view's own width and height, or WRAP_CONTENT for both when it has no layout
     * params.
     */
    public void wrapperContentView(View customContentView) {
        ViewGroup.LayoutParams lp = customContentView.getLayoutParams();
        wrapperContentView(customContentView, lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT
                : lp.width, lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height);
    }
    /**
     * 给原生AD包装自定义界面
     */
    public void wrapperContentView(View customContentView, int width, int height) {
        // Refreshes mAdView from the adapters in case removeAdView cleared it earlier.
        mAdView = getAdView();
        if (mAdView == null || customContentView == null) {
            return;
        }
        // If the ad view is already attached or already wraps a view, it is unwrapped first.
        // removeAdView nulls mAdView, so it is fetched from the adapter again.
        if (mAdView.getParent() != null || mRegisteredView != null) {
            removeAdView();
            mAdView = getAdView();
        }

        if (mAdView == null || customContentView == null) {
            return;
        }
        mRegisteredView = customContentView;
        ViewGroup parentOfCustom = (ViewGroup) customContentView.getParent();
        // When the custom view has no parent, the ad view is not attached anywhere here and the
        // caller has to place it.
        if (parentOfCustom != null) {
            if (customContentView.getLayoutParams() != null) {
                mAdView.setLayoutParams(customContentView.getLayoutParams());
            }
            // The ad view takes the custom view's index, so it keeps its place among siblings.
            int index = parentOfCustom.indexOfChild(customContentView);
            parentOfCustom.removeView(customContentView);
            parentOfCustom.addView(mAdView, index);
        }
        // The custom view becomes a child of the ad view with the given size, separate from the
        // layout params the ad view took over.
        mAdView.addView(customContentView, width,height);
    }

    private void removeAdView() {
        // Does nothing when nothing is cached. Otherwise it unwraps and drops the cache so
        // getAdView asks the adapter again.
        if (mAdView == null) {
            return;
        }
        removeAdView(mAdView);
        mAdView = null;
    }

    /**
     * Reverses wrapperContentView. The custom view leaves the ad view, gets the ad view's layout
     * params back, and takes the ad view's place in its former parent.
     */
    private void removeAdView(ViewGroup adview) {
        ViewGroup parent = (ViewGroup) adview.getParent();
        View customView = mRegisteredView;
        mRegisteredView = null;
        if (customView == null) {//没有找到自定义界面，默认是adview的最后一个
            int count = adview.getChildCount();
            if (count != 0) {
                customView = adview.getChildAt(count - 1);
            }
        }
        // Only detached when it is still a direct child of the ad view. It then takes the ad
        // view's layout params, reversing the copy made in wrapperContentView.
        if (customView != null && customView.getParent() == adview) {
            adview.removeView(customView);
            if (adview.getLayoutParams() != null) {
                customView.setLayoutParams(adview.getLayoutParams());
            }
        }
        if (parent != null) {
            int index = parent.indexOfChild(adview);
            parent.removeView(adview);
            // Reinserted at the ad view's former index, but only if it did not end up with another
            // parent.
            if (customView != null && customView.getParent() == null) {
                parent.addView(customView, index);
            }
        }
    }

    @Override
    public boolean handleShownStatByParent() {
        // This class records the shown stat itself through addShowStat.
        return false;
    }

    @Override
    public boolean hasRegisterInteraction() {
        return mAddedShownStat;
    }
}
