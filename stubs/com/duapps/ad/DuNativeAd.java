// Stand-in for the DU ad SDK (com.duapps.ad), an ad service not rebuilt here.
// A load answers no fill unless DuAdNetwork.init configured the pid and a test served an ad with
// serve() for the pid or for one of the Facebook ids set with setFbids (the DU SDK also fills from
// Facebook). Each served ad is handed out once. Callbacks come on the main looper.
package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.duapps.ad.base.DuAdNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DuNativeAd {
    private static final Map<String, LinkedList<Object[]>> SERVED = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final int mPid;
    private List<String> mFbids = new ArrayList<>();
    private DuAdListener mListener;
    private Object[] mAd;
    private List<View> mViews;

    public DuNativeAd(Context context, int pid, int cacheSize) {
        mPid = pid;
    }

    /** A test's call: the next load for the pid (or a Facebook id) gets an ad with these values. */
    public static synchronized void serve(String pidOrFbid, String title, String shortDesc, String callToAction,
            String iconUrl, String imageUrl, double ratings, int channelType) {
        SERVED.computeIfAbsent(pidOrFbid, k -> new LinkedList<>())
                .add(new Object[] {title, shortDesc, callToAction, iconUrl, imageUrl, ratings, channelType});
    }

    private static synchronized Object[] take(String key) {
        LinkedList<Object[]> ads = SERVED.get(key);
        return ads == null ? null : ads.poll();
    }

    public void setFbids(List<String> fbids) {
        mFbids = fbids;
    }

    public void setMobulaAdListener(DuAdListener listener) {
        mListener = listener;
    }

    public void load() {
        Object[] ad = null;
        if (DuAdNetwork.isConfigured(mPid)) {
            ad = take(String.valueOf(mPid));
            for (int i = 0; ad == null && i < mFbids.size(); i++) {
                ad = take(mFbids.get(i));
            }
        }
        final Object[] served = ad;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (served == null) {
                    mListener.onError(DuNativeAd.this, AdError.NO_FILL);
                } else {
                    mAd = served;
                    mListener.onAdLoaded(DuNativeAd.this);
                }
            }
        });
    }

    /** Marks the loaded ad as used, so the SDK's cache refills. */
    public void fill() {
    }

    public boolean isAdLoaded() {
        return mAd != null;
    }

    public String getTitle() {
        return (String) mAd[0];
    }

    public String getShortDesc() {
        return (String) mAd[1];
    }

    public String getCallToAction() {
        return (String) mAd[2];
    }

    public String getIconUrl() {
        return (String) mAd[3];
    }

    public String getImageUrl() {
        return (String) mAd[4];
    }

    public double getRatings() {
        return (Double) mAd[5];
    }

    public int getAdChannelType() {
        return (Integer) mAd[6];
    }

    public void registerViewForInteraction(View container, List<View> views) {
        mViews = views;
        for (View view : views) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClick(DuNativeAd.this);
                    }
                }
            });
        }
    }

    public void unregisterView() {
        if (mViews != null) {
            for (View view : mViews) {
                view.setOnClickListener(null);
            }
            mViews = null;
        }
    }

    public void destory() {
        unregisterView();
        mListener = null;
    }
}
