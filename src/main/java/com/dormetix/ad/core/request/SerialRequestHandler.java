/*
 * Loads one native ad from a chain of candidates, trying them one after another. loadAd takes the
 * first candidate from the PendingAdFactory, loadInternal starts it and arms a per-ad timeout on
 * the main looper, and the shared internal listener either hands a success to the caller's
 * listener or, on error or timeout, moves on to the next candidate. The mDone and mDestroyed flags
 * and the identity check against mCurrentNativeAd keep late callbacks from abandoned candidates
 * from reaching the caller.
 */
package com.dormetix.ad.core.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dormetix.ad.core.AdSettings;
import com.dormetix.ad.core.HolaNativeAd;
import com.dormetix.ad.core.PendingAdFactory;
import com.dormetix.ad.core.access.NativeAdAccess;
import com.dormetix.ad.core.access.NativeAdAccess.NativeAdAccessListener;
import com.dormetix.ad.core.utils.AdStatHelper;
import com.dormetix.common.Logger;

public class SerialRequestHandler implements RequestHandler {

	private static final String TAG = "Hola.ad.SerialRequestHandler";

	/**
	 * Delay in milliseconds given to each candidate before the timeout runnable reports an error;
	 * it is re-armed for every candidate.
	 */
	private final long SINGLE_TIMEOUT;
	private String mStatViewId;

	private boolean mDestroyed = false;
	/**
	 * Set once a final result has been passed on; after that every callback only cleans up.
	 */
	private boolean mDone = false;

	private Handler mHandler = new Handler(Looper.getMainLooper());

	private PendingAdFactory<?> mPendingLoadList = null;

	private NativeAdAccess mCurrentNativeAd;
	private String mCurrentAdType;

	private Context mContext;

	private NativeAdAccessListener mCustomAdListener;

	public SerialRequestHandler(Context context, long timeoutInterval,
			String placement, String statViewId, PendingAdFactory<?> pendingAdFactory) {
		mContext = context;
		mStatViewId = statViewId;
		SINGLE_TIMEOUT = timeoutInterval;
		mPendingLoadList = pendingAdFactory;
	}

	/**
	 * Routes a timeout through onError for the current candidate, which detaches and destroys that
	 * ad and moves on to the next candidate.
	 */
	private Runnable mTimeoutRunnable = new Runnable() {

		@Override
		public void run() {
			if (mDone) {
				return;
			}
			mAccessNativeAdListener.onError(mCurrentNativeAd,
					HolaNativeAd.AD_LOAD_TIMEOUT, "HolaNativeAd load timeout");
		}
	};

	private NativeAdAccessListener mAccessNativeAdListener = new NativeAdAccessListener() {

		@Override
		public synchronized void onError(NativeAdAccess ad, int errorCode,
				String errorMsg) {
			Logger.d(TAG, "load error: " + mCurrentAdType + " code: "
					+ errorCode + " message:" + errorMsg);
			if (ad != null) {
				AdStatHelper.statError(mStatViewId, ad.getStatOfferId(),
						errorCode);
			}

			// The failure goes to the access config except when the factory is a
			// FixedPendingAdFactory whose current item has a non-empty mFixedPlacement.
			boolean needFreeze = true;
			if (mPendingLoadList instanceof PendingAdFactory.FixedPendingAdFactory) {
				PendingAdFactory.FixedPendingAdFactory factory = (PendingAdFactory.FixedPendingAdFactory) mPendingLoadList;
				if (factory.getCurrentItem() != null
						&& !TextUtils
								.isEmpty(factory.getCurrentItem().mFixedPlacement)) {
					needFreeze = false;
				}
			}

			if (needFreeze) {
				AdSettings.getAccessConfig().onLoadNativeAccessError(mContext,
						mCurrentAdType, errorCode, errorMsg);
			}

			// The failed ad is released before the staleness check, so errors from superseded
			// candidates still free their resources.
			destroyAd(ad);

			if (mDestroyed || mDone || ad != mCurrentNativeAd) {
				return;
			}

			mHandler.removeCallbacks(mTimeoutRunnable);

			// A null current ad means loadInternal found no candidate, so the chain ends here
			// instead of asking the factory again.
			if (mCurrentNativeAd != null) {
				NativeAdAccess nativeAd = getNextNativeAd();
				if (nativeAd != null) {
					loadInternal(nativeAd);
					return;
				}
			}

			mDone = true;
			if (mCustomAdListener != null) {
				mCustomAdListener.onError(ad, errorCode, errorMsg);
			}
		}

		@Override
		public synchronized void onAdLoaded(NativeAdAccess ad) {
			Logger.d(TAG, "onAdLoaded:" + mCurrentAdType + mCurrentNativeAd
					+ " left pending list:" + mPendingLoadList.toString());

			AdSettings.getAccessConfig().onLoadNativeAccessSuccess(mContext,
					mCurrentAdType);
			if (mDone || ad != mCurrentNativeAd || mDestroyed) {
				// Only the ad already handed on is kept; any other is released.
				if (!mDone || ad != mCurrentNativeAd) {
					destroyAd(ad);
				}
				return;
			}

			mHandler.removeCallbacks(mTimeoutRunnable);

			mDone = true;
			mPendingLoadList.clear();

			if (mCustomAdListener != null) {
				mCustomAdListener.onAdLoaded(ad);
			}
		}

		@Override
		public void onAdClicked(NativeAdAccess ad) {
			AdStatHelper.statClick(mStatViewId, ad.getStatOfferId(), ad.getTitle(), ad.getIconUrl());
			if (mCustomAdListener != null) {
				mCustomAdListener.onAdClicked(ad);
			}
		}
	};

	@Override
	public void loadAd(NativeAdAccessListener customListener) {
		mCustomAdListener = customListener;
		NativeAdAccess nativeAd = getNextNativeAd();
		loadInternal(nativeAd);
	}

	private void loadInternal(NativeAdAccess nativeAd) {
		Logger.d(TAG, "load nativeAd: "
				+ ((nativeAd == null) ? "null" : nativeAd.getAdType()) + ": "
				+ nativeAd);
		mCurrentNativeAd = nativeAd;
		if (nativeAd != null) {
			AdStatHelper.statRequest(mStatViewId,
					mCurrentNativeAd.getStatOfferId());
			nativeAd.setAdListener(mAccessNativeAdListener);
			nativeAd.loadAd();
			mHandler.postDelayed(mTimeoutRunnable, SINGLE_TIMEOUT);
		} else {
			// With no candidate left, the error path ends the chain and reports code -1 to the
			// caller.
			mAccessNativeAdListener.onError(nativeAd, -1, "no ad loaded");
		}
	}

	private NativeAdAccess getNextNativeAd() {
		if (mPendingLoadList == null) {
			Logger.d(TAG, "getNextNativeAd return null becauseof pendingList is null");
			return null;
		}

		if (mDestroyed) {
			Logger.d(TAG, "getNextNativeAd return null becauseof destroyed");
			mPendingLoadList.clear();
			return null;
		}

		// mCurrentAdType only changes when a candidate is returned, so logs and config reports
		// keep the last real type.
		NativeAdAccess nativeAd = mPendingLoadList.getNext(mContext);
		if (nativeAd != null) {
			mCurrentAdType = mPendingLoadList.getCurrentType();
		}

		return nativeAd;
	}

	private void destroyAd(NativeAdAccess ad) {
		if (ad != null) {
			ad.setAdListener(null);
			try {
				ad.destroy();
			} catch (Exception e) {
				Logger.e(TAG, "destroy error", e);
			}
		}
	}

	@Override
	public void destroy() {
		// An ad still loading keeps running until its own callback, which then destroys it because
		// mDestroyed is set.
		mDestroyed = true;
		mHandler.removeCallbacks(mTimeoutRunnable);
		mCustomAdListener = null;
	}
}
