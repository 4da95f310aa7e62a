/*
 * Adapts a DuNativeAd from the du SDK to the NativeAdAccess interface. initIfNecessary configures
 * the SDK once per process with a JSON config that lists each placement and its optional fb ids.
 * Each instance parses its numeric placement, attaches fb ids from AdSettings and registers an SDK
 * listener. Load and error callbacks record state on the callback thread, then re-post to the main
 * thread before calling the NativeAdAccessListener. Content getters return null or 0 until the SDK
 * reports the ad as loaded.
 */
package com.dormetix.ad.core.access;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdListener;
import com.duapps.ad.DuNativeAd;
import com.duapps.ad.base.DuAdNetwork;
import com.dormetix.ad.core.AdSettings;
import com.dormetix.common.Logger;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DUNativeAd implements NativeAdAccess {
    private static final String TAG = "Hola.ad.DUNativeAd";
    private String mAdType = null;
    private String mHolaPlacementId = null;
    private DuNativeAd mAd;
    private NativeAdAccessListener mListener;
    /**
     * Zero until the first load callback; isExpired treats zero as already expired.
     */
    private long mLoadedTimestamp;
    /**
     * Bound to the main looper, so listener callbacks reach the UI thread whatever thread the SDK
     * calls back on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays 0 if the placement id fails to parse, which makes isValid return false.
     */
    private int mPlacement = 0;

    /**
     * Read and written only inside the synchronized initIfNecessary, so concurrent first calls
     * initialise the SDK once.
     */
    private static boolean sInited = false;

    /**
     * @param context
     * @param placementMapping (key:du placement id, value:fb placement id)
     */

    public static synchronized void initIfNecessary(Context context, Map<Integer, String> placementMapping) {
        // Later calls are ignored once the flag is set, even if they pass a different mapping.
        if (!sInited) {
            JSONArray array = new JSONArray();
            for (Map.Entry<Integer, String> entry : placementMapping.entrySet()) {
                try {
                    // An entry that fails to serialise is skipped so the remaining placements
                    // still reach the SDK.
                    array.put(getJsonObject(entry.getKey(), entry.getValue()));
                } catch (JSONException e) {//ignore
                }
            }
            JSONObject config = new JSONObject();
            try {
                // The resulting config looks like
                // {"native":[{"pid":"12","fbids":["x"]}],"list":[]}, with "list" always empty.
                config.put("native", array);
                config.put("list", new JSONArray());
            } catch (Exception e) {
                //ignore
            }
            // The flag is set only after init returns, so if init throws, the next call tries
            // again.
            DuAdNetwork.init(context, config.toString());
            sInited = true;
        }
    }

    /**
     * Forwards the package-added broadcast intent to the SDK unchanged.
     */
    public static void onPackageAddRecieved(Context context, Intent data) {
        DuAdNetwork.onPackageAddReceived(context, data);
    }

    /**
     * The pid is stored as a string: pid 12 with fbId "abc" gives {"pid":"12","fbids":["abc"]}. A
     * null or empty fbId leaves "fbids" as an empty array rather than omitting it.
     */
    private static JSONObject getJsonObject(int pid, String fbId) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("pid", "" + pid);
        JSONArray array = new JSONArray();
        result.put("fbids", array);
        if (!TextUtils.isEmpty(fbId)) {
            array.put(fbId);
        }
        return result;
    }

    public DUNativeAd(Context context, String holaPlacementId, String placementId, String adType) {
        mAdType = adType;
        mHolaPlacementId = holaPlacementId;
        try {
            // A non-numeric id throws here and is caught below, leaving mAd null and the instance
            // invalid.
            this.mPlacement = Integer.parseInt(placementId);
            // The fb ids are looked up by holaPlacementId, not by the numeric placement passed to
            // the SDK.
            List<String> fbIds = AdSettings.getAccessConfig().getDuFbPlacementIds(mHolaPlacementId);
            mAd = new DuNativeAd(context, mPlacement, 1);
            // setFbids is called only for a non-empty list; otherwise the SDK keeps its own
            // setting.
            if (fbIds != null && fbIds.size() > 0)
                mAd.setFbids(fbIds);
            mAd.setMobulaAdListener(new DuAdListener() {

                @Override
                public void onError(DuNativeAd ad, AdError error) {
                    handleOnError(error);
                }

                @Override
                public void onClick(DuNativeAd ad) {
                    if (mListener != null)
                        mListener.onAdClicked(DUNativeAd.this);
                }

                @Override
                public void onAdLoaded(DuNativeAd ad) {
                    handleOnAdLoaded(ad);
                    // handleOnAdLoaded only queues the listener call, so fill runs before the
                    // listener sees the ad.
                    mAd.fill();
                }
            });
        } catch (Exception e) {
            // Setup failures are only logged; isValid then reports false if mAd was never created
            // or the placement did not parse.
            Logger.e(TAG, "error", e);
        }
    }

    @Override
    public boolean isValid() {
        if (mAd == null || mPlacement <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isExpired() {
        // With an expire time of 3600000 ms and a load at time t, the ad counts as expired from t
        // + 3600001 ms.
        if (mLoadedTimestamp == 0 || System.currentTimeMillis() - mLoadedTimestamp > AdSettings.getExpireTime(mAdType)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean handleDownloadByParent() {
        return true;
    }

    @Override
    public String getIconUrl() {
        if (isAdLoaded()) {
            return mAd.getIconUrl();
        }
        return null;
    }

    @Override
    public String getCoverUrl() {
        if (isAdLoaded()) {
            return mAd.getImageUrl();
        }
        return null;
    }

    @Override
    public CharSequence getTitle() {
        if (isAdLoaded()) {
            // In debug mode the channel type's string form is prefixed with no separator, so
            // channel 3 and title "Game" give "3Game".
            return (AdSettings.isDebugEnable() ? "" + mAd.getAdChannelType() : "") + mAd.getTitle();
        }
        return null;
    }

    @Override
    public CharSequence getText() {
        if (isAdLoaded()) {
            // Uses the same debug prefix rule as getTitle.
            return (AdSettings.isDebugEnable() ? "" + mAd.getAdChannelType() : "") + mAd.getShortDesc();
        }
        return null;
    }

    @Override
    public float getRate() {
        if (isAdLoaded()) {
            return (float) mAd.getRatings();
        }
        return 0.0f;
    }

    @Override
    public CharSequence getCallToAction() {
        if (isAdLoaded()) {
            return mAd.getCallToAction();
        }
        return null;
    }

    @Override
    public void loadAd() {
        mAd.load();
    }


    /**
     * Set once, on the first registration made while the ad is loaded; later registrations keep
     * the first exposure time.
     */
    private boolean mAddedShownStat = false;
    private long mExposuredTimestamp = -1;

    @Override
    public void registerViewForInteraction(View containerView, List<View> clickableViews) {
        if (isAdLoaded()) {
            mAd.registerViewForInteraction(containerView, clickableViews);
            if (!mAddedShownStat) {
                mAddedShownStat = true;
                mExposuredTimestamp = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void setAdListener(NativeAdAccessListener listener) {
        mListener = listener;
    }

    @Override
    public void unregisterViews() {
        if (isAdLoaded()) {
            mAd.unregisterView();
        }
    }

    @Override
    public void destroy() {
        if (mAd != null) {
            mAd.destory();
        }
    }

    private void handleOnAdLoaded(DuNativeAd data) {
        Logger.d(TAG, "onAdLoaded:" + data.getTitle() + " score:" + data.getRatings());

        // Stamped on the callback thread before the post, so isExpired is already current when the
        // listener runs.
        mLoadedTimestamp = System.currentTimeMillis();
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdLoaded(DUNativeAd.this);
                }
            }
        });
    }

    private void handleOnError(final AdError error) {
        Logger.d(TAG, "onAdError:" + error.getErrorMessage());
        // The SDK ad is released before the listener learns of the error; the listener gets the
        // SDK code plus a message built from the error's toString.
        destroy();
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onError(DUNativeAd.this, error.getErrorCode(), "error code is " + error.toString());
                }
            }
        });
    }

    private boolean isAdLoaded() {
        // Every content getter, as well as registerViewForInteraction and unregisterViews, is
        // gated on this check.
        if (mAd != null && mAd.isAdLoaded()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getAdType() {
        return mAdType;
    }

    @Override
    public String getStatOfferId() {
        // The stat offer id reuses the ad type rather than a network-specific constant.
        return mAdType;
    }

    @Override
    public boolean handleShownStatByParent() {
        return true;
    }

}
