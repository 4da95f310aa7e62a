// Stand-in for the GDT ad SDK (com.qq.e.ads), an ad service not rebuilt here.
// A click on an app ad that is not downloaded starts its download: the status goes to 4
// (downloading) and the progress to 100 in steps, then to 8 (ready to install); each change is
// reported through onADStatusChanged on the main looper.
package com.qq.e.ads.nativ;

import android.view.View;

public class NativeADDataRef {
    public static final int DOWNLOADING = 4, DOWNLOADED = 8;
    private static final long STEP_MS = 500;

    private final String mTitle, mDesc, mIconUrl, mImgUrl;
    private final int mAppScore;
    private final boolean mIsApp;
    private int mAppStatus;
    private int mProgress = -1;
    private int mExposures;
    NativeAD mAD;

    NativeADDataRef(String title, String desc, String iconUrl, String imgUrl, int appScore, boolean isApp,
            int appStatus) {
        mTitle = title;
        mDesc = desc;
        mIconUrl = iconUrl;
        mImgUrl = imgUrl;
        mAppScore = appScore;
        mIsApp = isApp;
        mAppStatus = appStatus;
    }

    public void onExposured(View view) {
        mExposures++;
    }

    /** How many exposures were reported. */
    public int getExposureCount() {
        return mExposures;
    }

    public void onClicked(View view) {
        if (mIsApp && mAppStatus == 0) {
            progress(0);
        }
    }

    private void progress(final int percent) {
        mAppStatus = percent < 100 ? DOWNLOADING : DOWNLOADED;
        mProgress = percent;
        mAD.onStatusChanged(this);
        if (percent < 100) {
            NativeAD.MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progress(percent + 50);
                }
            }, STEP_MS);
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDesc() {
        return mDesc;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getImgUrl() {
        return mImgUrl;
    }

    public int getAPPScore() {
        return mAppScore;
    }

    public boolean isAPP() {
        return mIsApp;
    }

    public int getAPPStatus() {
        return mAppStatus;
    }

    public int getProgress() {
        return mProgress;
    }

    public double getAPPPrice() {
        return 0;
    }

    public long getDownloadCount() {
        return 0;
    }
}
