/*
 * Native ad source that builds its request URL on a fixed endpoint, adding per-placement ad_type
 * candidates and, when debug is enabled, an exclude list of the host app plus whichever listed
 * packages are installed. Each JSON entry becomes a SoNativeAdItem, whose adType code decides
 * which image getCoverUrl returns and which isType check is true. Entries without an offer id or
 * click URL are dropped. With debug enabled, entries for an installed package are rejected by
 * throwing.
 */
package com.dormetix.ad.core.access;

import android.content.Context;
import android.text.TextUtils;

import com.dormetix.ad.core.AdConstant;
import com.dormetix.ad.core.AdSettings;
import com.dormetix.ad.core.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SoNativeAd extends AffNativeAd {
    /**
     * Read once when the class loads, so changing the debug setting later does not switch the
     * package checks on or off.
     */
    private static final boolean CHECK_PACKAGE = AdSettings
            .isDebugEnable();

    private static final String SO_URL = "http://i.adserver.example/spads?";

    /**
     * Values of an item's adType field that getCoverUrl and the isType checks branch on.
     */
    public static final int SO_AD_TYPE_IMAGE_LARGE = 0x01;
    public static final int SO_AD_TYPE_IMAGE_COMMON = 0x02;
    public static final int SO_AD_TYPE_IMAGE_BANNER = 0x03;
    public static final int SO_AD_TYPE_IMAGE_ICON = 0x04;
    public static final int SO_AD_TYPE_TEXT = 0x05;

    public SoNativeAd(Context context, String affPlacementId, String adType) {
        super(context, affPlacementId, adType);
    }

    @Override
    public String getCoverUrl() {
        if (this.mItem == null) {
            return null;
        }
        // The cast requires mItem to be a SoNativeAdItem; any other item type throws
        // ClassCastException.
        SoNativeAdItem item = (SoNativeAdItem) this.mItem;
        // Large uses superImg, common uses the base item's cover URL, banner uses banner; icon,
        // text and unknown types get null.
        if (item.mAdType == SO_AD_TYPE_IMAGE_LARGE) {
            return item.mSuperImg;
        } else if (item.mAdType == SO_AD_TYPE_IMAGE_COMMON) {
            return item.mCoverUrl;
        } else if (item.mAdType == SO_AD_TYPE_IMAGE_BANNER) {
            return item.mBannerImg;
        }
        return null;
    }

    @Override
    public boolean isExpired() {
        // A timestamp of 0 means never loaded and counts as expired. Otherwise the comparison is
        // strict: with a limit of 3600000 ms, an age of exactly 3600000 is still valid and 3600001
        // is expired.
        return mLoadedTimestamp == 0
                || (System.currentTimeMillis() - mLoadedTimestamp) > AdSettings
                .getExpireTime(mAdType);
    }

    public String getAppPackageName() {
        // Unlike the other getters this checks the type first, so a foreign item gives null
        // instead of throwing.
        if (mItem != null && (mItem instanceof SoNativeAdItem)) {
            SoNativeAdItem item = (SoNativeAdItem) mItem;
            return item.mPackageName;
        }

        return null;
    }

    public String getSponsored() {
        if (mItem == null) {
            return null;
        }
        SoNativeAdItem item = (SoNativeAdItem) mItem;
        return item.mSponsored;
    }

    public int getAdDataType() {
        if (mItem == null) {
            // 0 matches no type constant, so every isType check is false when nothing is loaded.
            return 0;
        }
        SoNativeAdItem item = (SoNativeAdItem) mItem;
        return item.mAdType;
    }

    public boolean isTypeImageLarge() {
        if (getAdDataType() == SO_AD_TYPE_IMAGE_LARGE) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isTypeImageCommon() {
        if (getAdDataType() == SO_AD_TYPE_IMAGE_COMMON) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isTypeImageBanner() {
        if (getAdDataType() == SO_AD_TYPE_IMAGE_BANNER) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isTypeImageIcon() {
        if (getAdDataType() == SO_AD_TYPE_IMAGE_ICON) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isTypeText() {
        if (getAdDataType() == SO_AD_TYPE_TEXT) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected String getUrl() {
        // Example: configured types {1,3} with two listed packages installed give
        // "...&ad_type=1,3&exclude=<host package>,<pkg A>,<pkg B>".
        StringBuilder sb = new StringBuilder(super.getUrl());

        // so add ad_type 参数
        String soType = getSoAdCandidateTypeUrlParam();

        if (!TextUtils.isEmpty(soType)) {
            sb.append("&ad_type=").append(soType);
        }

        // 查询相关包是否安装了，安装了不下发
        if (CHECK_PACKAGE) {
            // The host package opens the exclude value, so each installed package only needs a
            // leading comma.
            sb.append("&").append("exclude=").append(mContext.getPackageName());
            List<String> packages = new ArrayList<String>();
            packages.add(AdConstant.PRIVACYACE_PACKAGE_NAME);
            packages.add(AdConstant.LAZY_SWIPE_PACKAGE_NAME);
            packages.add(AdConstant.LOCK_PACKAGE_NAME);

            for (String packageName : packages) {
                if (Utils.isPackageExists(mContext, packageName)) {
                    sb.append(",").append(packageName);
                }
            }
        }

        return sb.toString();
    }

    @Override
    protected String getBaseUrl() {
        return SO_URL;
    }

    @Override
    protected AffNativeAdItem parseAdItem(JSONObject json, String placement)
            throws Exception {
        SoNativeAdItem item = new SoNativeAdItem(json, placement);
        // Items with a null offer id or an empty click URL give null instead of an exception.
        if (item == null ||
                item.mOfferId == null || TextUtils.isEmpty(item.mClkUrl)) {
            return null;
        }

        if (CHECK_PACKAGE) {
            if (!TextUtils.isEmpty(item.mPackageName)) {
                if (Utils.isPackageExists(mContext, item.mPackageName)) {
                    // Throws rather than returning null, so an installed app is rejected the same
                    // way as a parse failure.
                    throw new Exception("package exist so we ignore it");
                }
            }
        }

        return item;
    }

    private String getSoAdCandidateTypeUrlParam() {
        // Null from the config leaves out the ad_type parameter.
        int[] types = AdSettings.getAccessConfig().getSoAdDataCandidateType(this.mPlacementId);
        if (types != null) {
            return getSoAdTypeStr(types);
        }
        return null;
    }

    /**
     * Joins the codes with commas, e.g. {2} gives "2". An empty array gives "", which getUrl
     * skips.
     */
    private String getSoAdTypeStr(int... types) {
        StringBuilder sb = new StringBuilder();
        for (int type : types) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(type);
        }

        return sb.toString();
    }

    /**
     * Adds the extra fields of this source's JSON to the shared affiliate item.
     */
    private static class SoNativeAdItem extends AffNativeAdItem {
        private String mSuperImg;
        private String mBannerImg;

        private String mSponsored;

        private String mPackageName;

        private int mAdType;

        protected SoNativeAdItem(JSONObject object, String placementId) {
            super(object, placementId);

            // optString gives "" for missing keys, so an absent packageName skips the
            // installed-package check.
            mPackageName = object.optString("packageName");
            mSuperImg = object.optString("superImg");
            mBannerImg = object.optString("banner");

            mSponsored = object.optString("sponsored");

            // A missing adType becomes 0, which matches no type constant.
            mAdType = object.optInt("adType");
        }
    }
}
