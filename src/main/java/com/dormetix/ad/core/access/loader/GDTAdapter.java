/*
 * Abstract GDT native ad contract with a reflective factory, so the implementation and the SDK it
 * depends on are looked up by name at runtime. If any of them is absent, getAdapter logs and
 * returns null instead of failing. The expected order is setAdListener, loadAd, then onExposured
 * and onClicked with the data object the listener delivered. GDTNativeAdData is a plain holder of
 * fields copied from the SDK ad.
 */
package com.dormetix.ad.core.access.loader;

import android.content.Context;
import android.view.View;

import com.dormetix.common.Logger;

import java.lang.reflect.Constructor;

public abstract class GDTAdapter {
    /**
     * The arguments are ignored here. Any implementation needs a public constructor with exactly
     * this (Context, String, String) signature, or getAdapter cannot create it.
     */
    public GDTAdapter(Context context, String appId, String posId) {
    }

    abstract public void setAdListener(GDTAdListener listener);

    abstract public void loadAd();

    abstract public void onExposured(GDTNativeAdData data, View adView);

    abstract public void onClicked(GDTNativeAdData data, View adView);

    /**
     * 动态加载
     */
    public static GDTAdapter getAdapter(Context context, String appId, String posId) {
        try {
            final String CLASS = "com.dormetix.ad.core.access.ext.GDTAdapterImpl";
            // A missing class surfaces as an exception, caught below.
            Class<?> clazz = Class.forName(CLASS);
            if (clazz == null) {
                return null;
            }
            Constructor<?> constructor = clazz.getConstructor(Context.class, String.class,
                    String.class);
            // Passes the arguments through in the same order the constructor was looked up with.
            return (GDTAdapter) constructor.newInstance(context, appId, posId);
        } catch (Throwable e) {
            Logger.e("GDTAdapter", "getAdapter failed", e);
            return null;
        }
    }

    /**
     * The implementation calls onAdLoaded with the first ad of a load, onAdError with either the
     * SDK error code or the empty-result code, and onAdBtnStatusChange with the same instance
     * after updating its status and progress.
     */
    public interface GDTAdListener {
        void onAdLoaded(GDTNativeAdData data);

        void onAdError(int errorCode);

        void onAdBtnStatusChange(GDTNativeAdData data);
    }

    /**
     * Keep the instance the listener delivers: the adapter matches it by reference when exposure
     * or clicks are reported.
     */
    public static class GDTNativeAdData {

        /**
         * 广点通的 AppStatus app状态
         */
        private int mAppStatus;

        /**
         * 广点通的 AppPrice app价格
         */
        private double mAppPrice;

        /**
         * 广点通的 AppScore app的评分
         */
        private int mAppScore;

        /**
         * 广点通的 DownloadCount app的下载量数值
         */
        private long mDownloadCount;

        /**
         * 广点通的 描述
         */
        private String mDesc;

        /**
         * 广点通的 标题
         */
        private String mTitle;

        /**
         * 广点通的 图片url
         */
        private String mImgUrl;

        /**
         * 广点通的 图标
         */
        private String mIconUrl;

        /**
         * 广点通的下载进度
         */
        private int mProgress;

        /**
         * 是否为app下载类广点通
         */
        private boolean mIsApp;

        public double getAppPrice() {
            return mAppPrice;
        }

        public void setAppPrice(double appPrice) {
            this.mAppPrice = appPrice;
        }

        public int getAppScore() {
            return mAppScore;
        }

        public void setAppScore(int appScore) {
            this.mAppScore = appScore;
        }

        public int getAppStatus() {
            return mAppStatus;
        }

        /**
         * Besides the initial copy, status and progress are the only fields the adapter rewrites,
         * on each SDK status change.
         */
        public void setAppStatus(int appStatus) {
            this.mAppStatus = appStatus;
        }

        public String getDesc() {
            return mDesc;
        }

        public void setDesc(String desc) {
            this.mDesc = desc;
        }

        public long getDownloadCount() {
            return mDownloadCount;
        }

        public void setDownloadCount(long downloadCount) {
            this.mDownloadCount = downloadCount;
        }

        public String getIconUrl() {
            return mIconUrl;
        }

        public void setIconUrl(String iconUrl) {
            this.mIconUrl = iconUrl;
        }

        public String getImgUrl() {
            return mImgUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.mImgUrl = imgUrl;
        }

        public int getProgress() {
            return mProgress;
        }

        public void setProgress(int progress) {
            this.mProgress = progress;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            this.mTitle = title;
        }

        public void setIsApp(boolean isApp) {
            this.mIsApp = isApp;
        }

        public boolean isApp() {
            return mIsApp;
        }
    }
}
