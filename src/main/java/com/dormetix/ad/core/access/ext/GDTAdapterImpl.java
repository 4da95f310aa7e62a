/*
 * Adapts the GDT NativeAD SDK to GDTAdapter. The constructor sets the multi-process flag and
 * registers one SDK listener. onADLoaded turns each SDK ad into a GDTNativeAdData copy stored in
 * mItemMap and reports the first. Status changes update the stored copy and report it again.
 * Exposure and click calls map a copy back to its SDK object by identity. The map is replaced on
 * each non-empty load, so copies from earlier loads no longer resolve.
 */
package com.dormetix.ad.core.access.ext;

import android.content.Context;
import android.view.View;

import com.dormetix.ad.core.AdSettings;
import com.dormetix.ad.core.HolaNativeAd;
import com.dormetix.ad.core.access.loader.GDTAdapter;
import com.qq.e.ads.cfg.BrowserType;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.MultiProcessFlag;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GDTAdapterImpl extends GDTAdapter {
    private NativeAD mNativeAd;
    private GDTAdListener mListener;
    /**
     * Null until the first non-empty load.
     */
    private Map<NativeADDataRef, GDTNativeAdData> mItemMap;

    public GDTAdapterImpl(Context context, String appId, String posId) {
        super(context, appId, posId);
        // Multi-process mode is switched on only outside the GDT download service process.
        if (!AdSettings.getAccessConfig().inGdtDownloadServiceProcess(context)) {
            MultiProcessFlag.setMultiProcess(true);
        }
        mNativeAd = new NativeAD(context, appId, posId, new NativeAD.NativeAdListener() {
            @Override
            public void onNoAD(int errorCode) {
                if (mListener != null) {
                    mListener.onAdError(errorCode);
                }
            }

            @Override
            public void onADStatusChanged(NativeADDataRef dataRef) {
                // Only ads from the latest load are handled; any other ad is ignored.
                if (mListener != null && mItemMap.containsKey(dataRef)) {
                    mItemMap.get(dataRef).setAppStatus(dataRef.getAPPStatus());
                    mItemMap.get(dataRef).setProgress(dataRef.getProgress());
                    mListener.onAdBtnStatusChange(mItemMap.get(dataRef));
                }
            }

            @Override
            public void onADLoaded(List<NativeADDataRef> dataList) {
                if (dataList != null && dataList.size() > 0) {
                    // A fresh map per load drops every copy from the previous load.
                    mItemMap = new HashMap<>();
                    for (NativeADDataRef nativeADDataRef : dataList) {
                        mItemMap.put(nativeADDataRef, translateToNativeAdData(nativeADDataRef));
                    }
                    if (mListener != null && dataList != null
                            && dataList.size() > 0) {
                        // Every ad is stored, but only the one for the first SDK object is passed
                        // to the listener.
                        mListener.onAdLoaded(mItemMap.get(dataList.get(0)));
                    }
                } else {
                    if (mListener != null) {
                        // A null or empty result is reported as an empty-result error, not as a
                        // load.
                        mListener.onAdError(HolaNativeAd.AD_RESULT_EMPTY);
                    }
                }
            }
        });
        mNativeAd.setBrowserType(BrowserType.Default);
        mNativeAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
    }

    @Override
    public void loadAd() {
        // Asks the SDK for a single ad.
        mNativeAd.loadAD(1);
    }

    @Override
    public void setAdListener(GDTAdListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onExposured(GDTNativeAdData data, View adView) {
        NativeADDataRef ref = getSdkAdItem(data);
        if (ref != null) {
            ref.onExposured(adView);
        }
    }

    @Override
    public void onClicked(GDTNativeAdData data, View adView) {
        NativeADDataRef ref = getSdkAdItem(data);
        if (ref != null) {
            ref.onClicked(adView);
        }
    }

    private NativeADDataRef getSdkAdItem(GDTNativeAdData data) {
        if (data == null) {
            return null;
        }
        for (Map.Entry<NativeADDataRef, GDTNativeAdData> entry : mItemMap.entrySet()) {
            // Compares by reference, so callers must pass the exact instance they got from the
            // listener; an equal copy will not match.
            if (entry.getValue() == data) {
                return entry.getKey();
            }
        }
        return null;
    }

    private GDTNativeAdData translateToNativeAdData(NativeADDataRef dataRef) {
        // Snapshot of the SDK fields; afterwards only status and progress are refreshed, by
        // onADStatusChanged.
        GDTNativeAdData data = new GDTNativeAdData();
        data.setAppPrice(dataRef.getAPPPrice());
        data.setAppScore(dataRef.getAPPScore());
        data.setAppStatus(dataRef.getAPPStatus());
        data.setDesc(dataRef.getDesc());
        data.setDownloadCount(dataRef.getDownloadCount());
        data.setIconUrl(dataRef.getIconUrl());
        data.setImgUrl(dataRef.getImgUrl());
        data.setIsApp(dataRef.isAPP());
        data.setProgress(dataRef.getProgress());
        data.setTitle(dataRef.getTitle());
        return data;
    }
}
