/*
 * Loads a native ad through an adapter from a factory and parses its content, a JSON string, into
 * plain string fields before telling the custom listener. registerViewForInteraction binds the
 * container to the adapter and makes each listed view clickable. A click opens the landing URL,
 * notifies the listener and reports the click to the adapter, and unregisterViews undoes the
 * binding and the click handlers. Images are only URLs here, so the parent downloads them and also
 * handles the shown stats.
 */
package com.dormetix.ad.core.access;

import android.content.Context;
import android.view.View;

import com.dormetix.ad.core.AdSettings;
import com.dormetix.ad.core.HolaNativeAd;
import com.dormetix.ad.core.access.loader.InMobiSdkFactory;
import com.dormetix.ad.core.utils.Utils;
import com.dormetix.ad.inmobi.nativead.InMobiNativeAdListenerAdapter;
import com.dormetix.ad.inmobi.nativead.InMobiNativeAdapter;
import com.dormetix.common.Logger;

import java.util.List;

import org.json.JSONObject;

public class IMNativeAd implements NativeAdAccess, View.OnClickListener {
    private static final String TAG = "Hola.ad.IMNativeAd";

    private String mAdType = null;
    private String mImageUrl;
    private String mIconUrl;
    private String mHeadLine;
    private String mBody;
    private String mCallToAction;
    private String mLandingUrl;
    private InMobiNativeAdapter mAdapter;
    private NativeAdAccessListener mCustomAdListener;
    private float mRate;
    private View mBindedView;
    /**
     * The caller's list of clickable views, kept so unregisterViews can remove their click
     * handlers.
     */
    protected List<View> mViews = null;
    long mStartLoadTimestamp;
    private long mLoadedTimestamp;

    public IMNativeAd(Context ctx, String placementId, String adType) {
        mAdapter = InMobiSdkFactory.getNativeAdInstance(ctx);
        this.mAdType = adType;
        if (mAdapter != null) {
            try {
                // The placement id must parse as a long. A parse or init failure leaves mAdapter
                // null, so the ad is invalid.
                long id = Long.parseLong(placementId);
                mAdapter.init(ctx, id);
            } catch (Exception e) {
                Logger.e(TAG, "init ad failed", e);
                mAdapter = null;
            }
        }
        Logger.d(TAG, "init IMNativeAd:" + isValid());
    }

    @Override
    public void loadAd() {
        if (!isValid()) {
            return;
        }

        // The loaded timestamp and the success callback both depend on setupAdData parsing the
        // content.
        mAdapter.setListener(new InMobiNativeAdListenerAdapter() {

            public void onAdLoadSucceeded(InMobiNativeAdapter adapter) {
                super.onAdLoadSucceeded(adapter);
                // The loaded time is set only after the content parses. A parse failure is
                // reported as AD_PARSE_ERROR.
                if (setupAdData()) {
                    mLoadedTimestamp = System.currentTimeMillis();
                    if (mCustomAdListener != null) {
                        mCustomAdListener.onAdLoaded(IMNativeAd.this);
                    }
                } else {
                    handleOnError(HolaNativeAd.AD_PARSE_ERROR, "ad parse error", "ad parse error");
                }
            }

            public void onAdLoadFailed(InMobiNativeAdapter adapter, int statusCode,
                    String statusName, String errorMsg) {
                super.onAdLoadFailed(adapter, statusCode, statusName, errorMsg);
                handleOnError(statusCode, statusName, errorMsg);
            }
        });
        mAdapter.loadAd();
    }

    @Override
    public void registerViewForInteraction(View container, List<View> views) {
        // Does nothing when invalid. A null views list still binds the container but makes no view
        // clickable.
        if (isValid()) {
            mAdapter.bind(container);
            mBindedView = container;
            if (views != null) {
                for (View v : views) {
                    v.setOnClickListener(this);
                }
                mViews = views;
            }
        }
    }

    /**
     * Only the code reaches the listener. The status name and message are logged and nowhere else.
     */
    private void handleOnError(int errorCode, String errorStatusName, String errorMsg) {
        Logger.d(TAG, "onAdError:" + errorCode + this +
                " errorName:" + errorStatusName + " errorMsg:" + errorMsg);
        destroy();
        if (mCustomAdListener != null) {
            mCustomAdListener.onError(this, errorCode,  "inmobi errorcode:" + errorCode);
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    public String getIconUrl() {

        return mIconUrl;
    }

    @Override
    public String getCoverUrl() {
        return mImageUrl;
    }

    @Override
    public String getTitle() {
        return mHeadLine;
    }

    @Override
    public String getText() {
        return mBody;
    }

    @Override
    public float getRate() {

        return mRate;
    }

    @Override
    public String getCallToAction() {
        return mCallToAction;
    }

    @Override
    public void unregisterViews() {
        // Runs only after a successful bind, so calling it twice is harmless.
        if (isValid() && mBindedView != null) {
            try {
                mAdapter.unbind(mBindedView);
            } catch (Exception e) {
            }
            mBindedView = null;
            if (mViews != null) {
                for (View v : mViews) {
                    v.setOnClickListener(null);
                }
                // The caller's list is only dropped, never cleared.
                mViews = null;
            }
        }
    }

    public void setAdListener(NativeAdAccessListener listener) {
        this.mCustomAdListener = listener;
    }

    @Override
    public boolean isValid() {
        return mAdapter != null;
    }

    @Override
    public boolean handleDownloadByParent() {
        // Only URLs are parsed and no drawables exist, so the parent always fetches the icon and
        // cover.
        return true;
    }

    @Override
    public boolean isExpired() {
        // An invalid ad counts as expired. Before any load mLoadedTimestamp is 0, so the elapsed
        // time is the whole clock value and the ad reads as expired.
        if (isValid()) {
            if (System.currentTimeMillis() - mLoadedTimestamp >
                    AdSettings.getExpireTime(mAdType)) {
                return true;
            }
            return false;
        }
        return true;
    }

    private boolean setupAdData() {
        if (!isValid()) {
            return false;
        }
        try {
            if (mAdapter == null || mAdapter.getAdContent() == null) {
                return false;
            }
            // Content that is not a String is not parsed and the method returns false. Missing
            // text keys become empty strings through optString.
            if (mAdapter.getAdContent() instanceof String) {
                // Parsing
                JSONObject obj = new JSONObject((String) mAdapter.getAdContent());
                mBody = obj.optString("description");
                mHeadLine = obj.optString("title");
                mCallToAction = obj.optString("cta");

                // If icon or screenshots is present but not an object, the null dereference throws
                // and is caught, so parsing fails.
                if (obj.has("icon")) {
                    JSONObject icon = obj.optJSONObject("icon");
                    mIconUrl = icon.optString("url");
                }

                if (obj.has("screenshots")) {
                    JSONObject screenshots = obj.optJSONObject("screenshots");
                    mImageUrl = screenshots.optString("url");
                }

                if (obj.has("rating")) {
                    // For example "4.5" gives 4.5, while a non-numeric rating throws and fails the
                    // whole parse.
                    mRate = Float.parseFloat(obj.optString("rating", "-1"));
                }
                mLandingUrl = obj.optString("landingURL");
                return true;
            }
        } catch (Exception e) {
            Logger.e(TAG, "error", e);
        }
        return  false;
    }

    @Override
    public void onClick(View v) {
        // Opens the landing URL, which is an empty string when the content had no landingURL, then
        // notifies the listener and reports the click to the adapter.
        Utils.launchBrowserIntent(v.getContext(), mLandingUrl);

        if (mCustomAdListener != null) {
            mCustomAdListener.onAdClicked(this);
        }
        mAdapter.reportAdClick(null);
    }

    @Override
    public String getAdType() {
        return mAdType;
    }

    @Override
    public String getStatOfferId() {
        return "im";
    }

    @Override
    public boolean handleShownStatByParent() {
        // The host records the shown stat for this ad.
        return  true;
    }
}
