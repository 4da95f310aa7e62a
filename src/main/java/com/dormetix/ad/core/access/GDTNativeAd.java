/*
 * Wraps a GDTAdapter loader behind NativeAdAccess. The adapter is built only when AdSettings holds
 * a non-empty GDT app id; otherwise isValid is false and loadAd does nothing. Loaded data arrives
 * in handleOnAdLoaded and is kept in mData, which every getter reads; listener calls pass through
 * a main-looper Handler. Registering a view reports exposure to the adapter and installs click
 * listeners that notify both the adapter and the listener. App status changes for the current data
 * are relayed to an optional BtnStatusChangeCallback, and the same status drives the
 * call-to-action label.
 */
package com.dormetix.ad.core.access;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.dormetix.ad.core.AdSettings;
import com.dormetix.ad.core.access.loader.GDTAdapter;
import com.dormetix.common.Logger;

import java.util.List;

public class GDTNativeAd implements NativeAdAccess {
    private static final String TAG = "Hola.ad.GDTNativeAd";
    private String mAdType = null;

    private Context mContext;
    private GDTAdapter mAdapter;
    /**
     * Replaced on each successful load; the clicks, exposure and status filtering below all refer
     * to this object.
     */
    private GDTAdapter.GDTNativeAdData mData;
    private NativeAdAccessListener mListener;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Cleared by unregisterViews, so status updates stop reaching a view that has been detached.
     */
    private BtnStatusChangeCallback mBtnStatusChangeCallback;
    private long mLoadedTimestamp;

    public GDTNativeAd(Context context, String posId, String adType) {
        this.mContext = context;
        this.mAdType = adType;
        // With an empty app id no adapter is created and mAdapter stays null.
        if (!TextUtils.isEmpty(AdSettings.getAccessConfig().getGDTAppId()))
            mAdapter = GDTAdapter.getAdapter(context, AdSettings.getAccessConfig().getGDTAppId(), posId);
        if (mAdapter != null) {
            mAdapter.setAdListener(new GDTAdapter.GDTAdListener() {
                @Override
                public void onAdLoaded(GDTAdapter.GDTNativeAdData data) {
                    handleOnAdLoaded(data);
                }

                @Override
                public void onAdError(int errorCode) {
                    handleOnError(errorCode);
                }

                @Override
                public void onAdBtnStatusChange(GDTAdapter.GDTNativeAdData data) {
                    Logger.d(TAG, "onAdBtnStatusChange:" + data.getAppStatus() + " " + data.getProgress());
                    // Reference check: status changes for any data object other than the current
                    // one are ignored.
                    if (data == mData) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mBtnStatusChangeCallback != null) {
                                    mBtnStatusChangeCallback.onAdBtnStatusChange(GDTNativeAd.this);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean isValid() {
        if (mAdapter != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isExpired() {
        // Example: with an expire time of 60000 ms, a load at 0 and an exposure at 50000, the
        // check at 70000 gives 70000 - 50000 = 20000, so the ad is not expired; if it had never
        // been shown, 70000 - 0 would exceed the limit.
        long expireTime = AdSettings.getExpireTime(mAdType);

        if (mLoadedTimestamp == 0 || //measured from exposure once shown, otherwise from load
                        (!mAddedShownStat && System.currentTimeMillis() - mLoadedTimestamp > expireTime)
                        || (mAddedShownStat && System.currentTimeMillis() - mExposuredTimestamp > expireTime)) {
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
        if (mData != null) {
            return mData.getIconUrl();
        } else {
            return null;
        }
    }

    @Override
    public String getCoverUrl() {
        if (mData != null) {
            return mData.getImgUrl();
        } else {
            return null;
        }
    }

    @Override
    public CharSequence getTitle() {
        if (mData != null) {
            return mData.getTitle();
        } else {
            return null;
        }
    }

    @Override
    public CharSequence getText() {
        if (mData != null) {
            return mData.getDesc();
        } else {
            return null;
        }
    }

    @Override
    public float getRate() {
        if (mData != null) {
            // The adapter score is halved, so 9 becomes 4.5 and 10 becomes 5.
            return mData.getAppScore() / 2f;
        } else {
            return 0;
        }
    }

    @Override
    public CharSequence getCallToAction() {
        // Non-app ads always get the fixed details label, whatever their status.
        if (!mData.isApp()) {
            return "查看详情";
        }
        // Each known status code maps to a fixed label; any unlisted code falls back to the
        // details label used for non-app ads.
        switch (mData.getAppStatus()) {
            case 0:
                return "点击下载";
            case 1:
                return "点击启动";
            case 2:
                return "点击更新";
            case 4:
                // Negative progress is shown as 0, so a progress of -1 renders as "下载中:0%".
                return "下载中:" + (mData.getProgress() >= 0 ? mData.getProgress() : 0) + "%";
            case 8:
                return "点击安装";
            case 16:
                return "下载失败,点击重试";
            default:
                return "查看详情";
        }
    }

    @Override
    public void loadAd() {
        if (mAdapter != null)
            mAdapter.loadAd();
    }

    private boolean mAddedShownStat = false;
    private long mExposuredTimestamp = -1;
    private List<View> mViews;

    @Override
    public void registerViewForInteraction(View containerView, List<View> clickableViews) {
        if (mAdapter != null) {
            // Exposure is reported to the adapter on every call, but only the first call stamps
            // the exposure time.
            mAdapter.onExposured(mData, containerView);
            // Kept so that unregisterViews can later detach the click listeners from these views.
            mViews = clickableViews;
            // A single listener is shared by all clickable views; it passes the tapped view to the
            // adapter, then reports the click to the listener.
            View.OnClickListener onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mAdapter != null) {
                        mAdapter.onClicked(mData, v);
                        if (mListener != null) {
                            mListener.onAdClicked(GDTNativeAd.this);
                        }
                    }
                }
            };
            if (clickableViews != null) {
                for (View view : clickableViews) {
                    view.setOnClickListener(onClickListener);
                }
            }
            // Fixing the time at first exposure means repeated registrations do not extend the
            // ad's lifetime in isExpired.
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
        // Detaches only the views from the most recent registration, since mViews is overwritten
        // on each call.
        if (mViews != null) {
            for (View view : mViews) {
                view.setOnClickListener(null);
            }
        }
        mBtnStatusChangeCallback = null;
    }

    @Override
    public void destroy() {
    }

    private void handleOnAdLoaded(GDTAdapter.GDTNativeAdData data) {
        Logger.d(TAG, "onAdLoaded:" + data.getTitle() + " score:" + data.getAppScore());
        // Timestamp and data are set on the callback thread before the post, so the listener
        // already sees the filled getters.
        mLoadedTimestamp = System.currentTimeMillis();
        mData = data;
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdLoaded(GDTNativeAd.this);
                }
            }
        });
    }

    private void handleOnError(final int errorCode) {
        Logger.d(TAG, "onAdError:" + errorCode);
        destroy();
        // The listener receives the raw code and a message of the form "error code is 3".
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onError(GDTNativeAd.this, errorCode, "error code is " + errorCode);
                }
            }
        });
    }

    @Override
    public String getAdType() {
        return mAdType;
    }

    @Override
    public String getStatOfferId() {
        // Like the ad type, the stat offer id comes from the adType passed to the constructor.
        return mAdType;
    }

    @Override
    public boolean handleShownStatByParent() {
        return true;
    }

    public void setBtnUpdateCallback(BtnStatusChangeCallback btnUpdateCallback) {
        mBtnStatusChangeCallback = btnUpdateCallback;
    }

    /**
     * Called on the main thread with this ad whenever the current data's app status changes, so
     * the UI can re-read getCallToAction.
     */
    public static interface BtnStatusChangeCallback {
        public void onAdBtnStatusChange(GDTNativeAd ad);
    }

}
