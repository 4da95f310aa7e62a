// Stand-in for the InMobi bridge jar's InMobiNativeAdapterImpl (InMobi SDK), an ad service not
// rebuilt here. A load fails with NO_FILL (status 1) unless the SDK is initialised and a test
// served content for the placement id with serve(); each served content is handed out once.
// Callbacks come on the main looper.
package com.dormetix.ad.inmobi.nativead.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.dormetix.ad.inmobi.nativead.InMobiNativeAdListenerAdapter;
import com.dormetix.ad.inmobi.nativead.InMobiNativeAdapter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class InMobiNativeAdapterImpl implements InMobiNativeAdapter {
    public static final int NO_FILL = 1;
    private static final Map<Long, LinkedList<Object>> SERVED = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Clicks reported through reportAdClick, by all ads. */
    public static volatile int sReportedClicks;

    private long mPlacementId;
    private InMobiNativeAdListenerAdapter mListener;
    private Object mContent;

    /** A test's call: the next load for the placement id gets this content. */
    public static synchronized void serve(long placementId, Object content) {
        SERVED.computeIfAbsent(placementId, k -> new LinkedList<>()).add(content);
    }

    private static synchronized Object take(long placementId) {
        LinkedList<Object> contents = SERVED.get(placementId);
        return contents == null ? null : contents.poll();
    }

    @Override
    public void init(Context context, long placementId) {
        mPlacementId = placementId;
    }

    @Override
    public void setListener(InMobiNativeAdListenerAdapter listener) {
        mListener = listener;
    }

    @Override
    public void loadAd() {
        final Object content = InMobiSdkAdapterImpl.sInitialized ? take(mPlacementId) : null;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (content == null) {
                    mListener.onAdLoadFailed(InMobiNativeAdapterImpl.this, NO_FILL, "NO_FILL", "no fill");
                } else {
                    mContent = content;
                    mListener.onAdLoadSucceeded(InMobiNativeAdapterImpl.this);
                }
            }
        });
    }

    @Override
    public Object getAdContent() {
        return mContent;
    }

    @Override
    public void bind(View view) {
    }

    @Override
    public void unbind(View view) {
    }

    @Override
    public void reportAdClick(Map<String, String> params) {
        sReportedClicks++;
    }
}
