/*
 * Defines the contract every native ad source here follows. A caller loads the ad, reads its text
 * and image URLs, registers views, and learns through the listener about load, error and click.
 * Flags tell the caller whether it must download images or record shown stats itself.
 */
package com.dormetix.ad.core.access;

import android.view.View;

import java.util.List;

public interface NativeAdAccess {

    /**
     * Each callback passes back the ad it concerns, so one listener can tell several ads apart.
     */
    public static interface NativeAdAccessListener {
        public void onAdLoaded(NativeAdAccess nativeAd);

        public void onError(NativeAdAccess nativeAd, int errorCode, String errorMsg);

        public void onAdClicked(NativeAdAccess nativeAd);
    }

    // 是否可以有效使用
    public boolean isValid();
    // 本身的是否已经过期
    public boolean isExpired();
    // 是否需要 负责下载icon和image
    public boolean handleDownloadByParent();

    public String getIconUrl();
    // 获取图片的地址
    public String getCoverUrl();
    public CharSequence getTitle();
    public CharSequence getText();
    public float getRate();
    public CharSequence getCallToAction();

    // 广告的获取和处理
    public void loadAd();

    /**
     * Each implementation here decides for itself how far it uses the container and the views.
     */
    public void registerViewForInteraction(View container, List<View> view);
    public void setAdListener(NativeAdAccessListener listener);
    // 取消注册的界面
    public void unregisterViews();

    public void destroy();

    public String getAdType();

    public String getStatOfferId();

    // 是否由外部处理展示的统计逻辑
    public boolean handleShownStatByParent();

}
