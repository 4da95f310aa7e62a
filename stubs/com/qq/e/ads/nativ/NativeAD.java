// Stand-in for the GDT ad SDK (com.qq.e.ads), an ad service not rebuilt here.
// loadAD answers onNoAD(501) unless a test served data for the position id with serve().
// Callbacks come on the main looper.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.ads.cfg.BrowserType;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * loadAD takes at most count queued refs for the position id under the class lock and ties each to
 * this NativeAD, so its download steps reach onADStatusChanged, then posts onADLoaded or onNoAD;
 * setBrowserType and setDownAPPConfirmPolicy ignore their argument.
 */
public class NativeAD {
    public static final int NO_AD = 501;
    private static final Map<String, LinkedList<NativeADDataRef>> SERVED = new HashMap<>();
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String mPosId;
    private final NativeAdListener mListener;

    public interface NativeAdListener {
        void onADLoaded(List<NativeADDataRef> list);

        void onNoAD(int errorCode);

        void onADStatusChanged(NativeADDataRef data);
    }

    public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
        mPosId = posId;
        mListener = listener;
    }

    /** A test's call: the next load for posId gets data with these values. */
    public static synchronized NativeADDataRef serve(String posId, String title, String desc, String iconUrl,
            String imgUrl, int appScore, boolean isApp, int appStatus) {
        NativeADDataRef ref = new NativeADDataRef(title, desc, iconUrl, imgUrl, appScore, isApp, appStatus);
        SERVED.computeIfAbsent(posId, k -> new LinkedList<>()).add(ref);
        return ref;
    }

    public void setBrowserType(BrowserType type) {
    }

    public void setDownAPPConfirmPolicy(DownAPPConfirmPolicy policy) {
    }

    public void loadAD(int count) {
        final List<NativeADDataRef> list = new ArrayList<>();
        synchronized (NativeAD.class) {
            LinkedList<NativeADDataRef> served = SERVED.get(mPosId);
            while (served != null && !served.isEmpty() && list.size() < count) {
                NativeADDataRef ref = served.poll();
                ref.mAD = this;
                list.add(ref);
            }
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (list.isEmpty()) {
                    mListener.onNoAD(NO_AD);
                } else {
                    mListener.onADLoaded(list);
                }
            }
        });
    }

    void onStatusChanged(NativeADDataRef ref) {
        mListener.onADStatusChanged(ref);
    }
}
