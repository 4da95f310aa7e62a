/*
 * Runs one native-ad request against several ad sources at once and reports a single result to the
 * caller's listener. setupData fills mAdsMap from the pending factory, taking each source from a
 * static per-placement cache when a valid one is there and from the factory otherwise. If
 * checkResult cannot answer yet, loadAdInner starts the remaining loads and posts a timeout and a
 * delayed cleanup. Each load callback marks its element and calls checkResult, which serves
 * sources in map order. After the request ends, successful ads that were not returned go back into
 * the cache for later requests on the same placement.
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
import com.dormetix.ad.core.utils.AdStatHelper;
import com.dormetix.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * parallel request
 * 
 */
public class ParallelRequestHandler implements RequestHandler {
	private final static String TAG = "Hola.ad.ParallelRequestHandler";

	private Context mContext;

	private Handler mHandler = new Handler(Looper.getMainLooper());

	// ad candiate cache pool
	private Map<NativeAdAccess, AdElement> mAdsMap = new LinkedHashMap<NativeAdAccess, AdElement>();

	/**
	 * Delay in milliseconds before checkResult stops waiting for unfinished sources.
	 */
	private final long TIMEOUT;

	private NativeAdAccess.NativeAdAccessListener mCustomNativeAdAccessListener;

	private PendingAdFactory.FixedPendingAdFactory mPendingAdFactory;

	private String mHolaPlacement;

	private String mStatViewId;
	
	private boolean mDestroyed = false;
	private boolean mDone = false;

	/**
	 * Load state of one source in the request. Cached entries start out finished and successful,
	 * so loadAdInner skips them.
	 */
	private static class AdElement {
		private String mKey;
		private NativeAdAccess mAccess;
		private boolean mIsFixPlacement;
		private boolean mElementDone = false;
		private boolean mFromCache;
		private boolean mSuccess = false;
		private boolean mReturned = false;

		public AdElement(String key, NativeAdAccess access, boolean isFixPlacement, boolean fromCache) {
			Logger.d(TAG, "new adElement:" + access + " " + key + " " + fromCache);
			mKey = key;
			mIsFixPlacement = isFixPlacement;
			mFromCache = fromCache;
			mAccess = access;
			if (fromCache) {
				mElementDone = true;
				mSuccess = true;
			}
		}
	}

	/**
	 * Create Parallel Request Handler
	 * 
	 * @param context
	 * @param timeout
	 * @param holaPlacement
	 * @param statViewId
	 * @param pendingAdFactory
	 */
	public ParallelRequestHandler(Context context, long timeout, String holaPlacement,
			String statViewId, PendingAdFactory.FixedPendingAdFactory pendingAdFactory) {
		mContext = context;
		TIMEOUT = timeout;
		mHolaPlacement = holaPlacement;
		mPendingAdFactory = pendingAdFactory;
		mStatViewId = statViewId;
	}

	/**
	 * Calls checkResult(false), which ignores unfinished sources. It returns the first success in
	 * map order or reports that all failed.
	 */
	private Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (mDone) {
				return;
			}
			Logger.i(TAG, "time limit occur!");
			ParallelRequestHandler.this.checkResult(false);
		}

	};

	/**
	 * Sixty seconds after loads start, drops any elements still left. clearAndRecache cancels this
	 * once the map is empty.
	 */
	private Runnable mClearResultRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.i(TAG, "clear result now!");
			synchronized(mAdsMap){
				mAdsMap.clear();
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dormetix.ad.core.request.RequestHandler#loadAd(com.dormetix.ad.
	 * core.access.NativeAdAccess.NativeAdAccessListener)
	 */
	@Override
	public void loadAd(NativeAdAccess.NativeAdAccessListener customAdListener) {
		mCustomNativeAdAccessListener = customAdListener;

		// fetch the ad resource into memory
		setupData();

		// Returns true right away when the leading entries are finished and one of them succeeded,
		// for example when the first source came from the cache. An empty map reports the error
		// here and sets mDone, so loadAdInner does nothing.
		if (!checkResult(true)) {
			loadAdInner();
		}
	}

	private void setupData() {
		while (mPendingAdFactory.hasNext()) {
			PendingAdFactory.FixedPlacementItem placementItem = mPendingAdFactory.peekItem();
			// For example, type "a" with fixed placement "p1" gives the key "a:p1", and an empty
			// placement leaves just "a". The same key is used for the cache lookup and the
			// put-back.
			String key = placementItem.mType;
			if (!TextUtils.isEmpty(placementItem.mFixedPlacement)) {
				key = key + ":" + placementItem.mFixedPlacement;
			}
			NativeAdAccess access = AdCandidatePool.popAdCandidate(mHolaPlacement, key);
			boolean fromCache = (access != null);
			// A stale or invalid cached ad is dropped, and getNext supplies a fresh one for the
			// item instead. popItem advances the factory past an item that the cache covered.
			if (access == null || access.isExpired() || !access.isValid()) {
				access = mPendingAdFactory.getNext(mContext);
				fromCache = false;
			} else {
				mPendingAdFactory.popItem();
			}
			if (access != null) {
				mAdsMap.put(access, new AdElement(key, access, !TextUtils.isEmpty(placementItem.mFixedPlacement),
						fromCache));
			}
		}
	}

	private void loadAdInner() {
		if (mDestroyed || mDone)
			return;
		boolean load = false;
		// A copy, since an ad that answers within loadAd may end the request and clear the map.
		for (AdElement elem : new ArrayList<AdElement>(mAdsMap.values())) {
			if (elem.mElementDone || elem.mAccess == null) {
				continue;
			}
			Logger.d(TAG, "load new ad: " + elem.mKey);
			AdStatHelper.statRequest(mStatViewId, elem.mAccess.getStatOfferId());
			elem.mAccess.setAdListener(mAccessAdListener);
			elem.mAccess.loadAd();
			load = true;
		}

		if (load) {
			// Timers are posted only when at least one load was started.
			mHandler.postDelayed(mTimeoutRunnable, TIMEOUT);
			mHandler.postDelayed(mClearResultRunnable, 60 * 1000);
		}
	}

	private NativeAdAccess.NativeAdAccessListener mAccessAdListener = new NativeAdAccess.NativeAdAccessListener() {
		@Override
		public void onError(NativeAdAccess ad, int errorCode, String errorMsg) {
			Logger.d(TAG, "load error:" + ad + " message:" + errorMsg);

			if (ad != null) {
				AdStatHelper.statError(mStatViewId, ad.getStatOfferId(), errorCode);
			}
			// The map is keyed by access. A null element means the request already ended and the
			// element was removed.
			AdElement elem = mAdsMap.get(ad);
			boolean dataLoad = true;
			// Errors from fixed-placement sources are not reported to the access config.
			if (elem != null && elem.mIsFixPlacement) {
				dataLoad = false;
			}
			if(dataLoad){
				AdSettings.getAccessConfig().onLoadNativeAccessError(mContext, ad.getAdType(),
						errorCode, errorMsg);
			}
			destroyAd(ad);
			// once error occurs , adElment assumes that it is done with
			// failure..
			if (elem != null) {
				elem.mElementDone = true;
				elem.mSuccess = false;
				// The recheck may end the request if no unfinished element now stands ahead of a
				// success.
				ParallelRequestHandler.this.checkResult(true);
			}
		}

		@Override
		public void onAdLoaded(NativeAdAccess ad) {
			Logger.d(TAG, "onAdLoaded:" + ad);
			AdSettings.getAccessConfig().onLoadNativeAccessSuccess(mContext, ad.getAdType());
			AdElement elem = mAdsMap.get(ad);
			if (elem != null) {
				elem.mElementDone = true;
				elem.mSuccess = true;

				ParallelRequestHandler.this.checkResult(true);
			} else {
				// already returned to user... just clear it
				destroyAd(ad);
			}
		}

		@Override
		public void onAdClicked(NativeAdAccess ad) {
			AdStatHelper.statClick(mStatViewId, ad.getStatOfferId(), ad.getTitle(), ad.getIconUrl());
			// The click is still counted after destroy; only the forwarding to the caller is
			// skipped.
			if (mDestroyed) {
				return;
			}
			if (mCustomNativeAdAccessListener != null) {
				mCustomNativeAdAccessListener.onAdClicked(ad);
			}
		}
	};

	/**
	 * Check the result whether to return to user or not
	 * 
	 * */
	synchronized private boolean checkResult(boolean waitForTimeout) {
		// Callbacks that come after the end still recache any element that has just finished.
		if (mDone) {
			Logger.d(TAG, "save to cache after done or destroy");
			clearAndRecache();
			return false;
		}
		if (mAdsMap.isEmpty()) {
			Logger.i(TAG, "checkResult return false for empty list");
			invokeAdErrorCallback(null, HolaNativeAd.AD_RESULT_EMPTY, "empty ads map");
			setDone();
			return false;
		}
		// waiting
		synchronized(mAdsMap){
			
			for (AdElement elem : mAdsMap.values()) {
				// For example, with order A, B, C: if B succeeds while A is loading, this returns
				// false. Once A fails, the loop passes A and returns B. Without waiting, an
				// unfinished A is passed over.
				if (!elem.mElementDone && waitForTimeout) {
					return false;// still loading
				}
				if (elem.mSuccess) {
					// Keeps the returned ad out of the cache in clearAndRecache.
					elem.mReturned = true;
					// Setting done before the callback cancels the timeout and puts the other
					// finished successes back in the cache.
					setDone();
					Logger.i(TAG, "checkResult return true of " + elem.mKey);
					invokeAdLoadedCallback(elem.mAccess);
					return true;
				}
			}
		}
		// all loaded with failure...
		setDone();
		Logger.i(TAG, "checkResult return false for all failed");
		invokeAdErrorCallback(null, HolaNativeAd.AD_RESULT_EMPTY, "all failed");
		return false;
	}

	private void invokeAdLoadedCallback(NativeAdAccess ad) {
		Logger.i(TAG, "onAdLoadedCallback:" + ad);
		// Ads sent back to the cache had their listener cleared, so the returned ad is pointed at
		// this handler again to forward clicks.
		ad.setAdListener(mAccessAdListener);
		if (mCustomNativeAdAccessListener != null) {
			mCustomNativeAdAccessListener.onAdLoaded(ad);
		}
	}

	private void invokeAdErrorCallback(NativeAdAccess access, int errorCode, String errorMsg) {
		Logger.i(TAG, "onErrorCallback:" + errorCode + " " + errorMsg);
		if (mCustomNativeAdAccessListener != null) {
			mCustomNativeAdAccessListener.onError(access, errorCode, errorMsg);
		}
	}

	private void setDone() {
		if (mDone) {
			return;
		}
		mDone = true;
		mHandler.removeCallbacks(mTimeoutRunnable);
		clearAndRecache();
	}

	private void clearAndRecache() {
		synchronized(mAdsMap){
			List<AdElement> elements = new ArrayList<AdElement>(mAdsMap.values());
			for (AdElement elem : elements) {
				// Unfinished elements stay in the map, so their later callbacks still find them
				// and recache through checkResult.
				if (!elem.mElementDone) {
					// not here
					continue;
				}
				if (elem.mSuccess && elem.mAccess != null && elem.mAccess.isValid()
						&& !elem.mAccess.isExpired() && !elem.mReturned) {
					Logger.d(TAG, "put back to cache:" + elem.mKey);
					elem.mAccess.setAdListener(null);
					// Freshly loaded ads go to the back of the cache. Unused ads that came from
					// the cache go back to the front, where fetchAd reads first.
					AdCandidatePool.put(mHolaPlacement, elem.mKey, elem.mAccess, !elem.mFromCache);
				}
				// Every finished element leaves the map, whether it was recached or not.
				mAdsMap.remove(elem.mAccess);
				Logger.d(TAG, "madsMap size is:" + mAdsMap.size());
			}
			if (mAdsMap.isEmpty()) {
				Logger.i(TAG, "remove clearResult runnable");
				mHandler.removeCallbacks(mClearResultRunnable);
			}
		}
	}

	@Override
	public void destroy() {
		// The listener is cleared so that later checkResult calls cannot reach the caller.
		mDestroyed = true;
		mCustomNativeAdAccessListener = null;
		setDone();
	}

	private void destroyAd(NativeAdAccess ad) {
		if (ad == null) {
			return;
		}
		ad.setAdListener(null);
		try {
			ad.destroy();
		} catch (Exception e) {
			Logger.e(TAG, "destroy error", e);
		}
	}

	/**
	 * Per-key lists of loaded ads, served from the front.
	 */
	private static class AdAccessPool {
		private Map<String, List<NativeAdAccess>> mLoadedAdAccessMap = new HashMap<String, List<NativeAdAccess>>();

		public synchronized void put(String adType, NativeAdAccess ad, boolean appendBottom) {
			List<NativeAdAccess> adAccessList = loadAdList(adType);
			if (appendBottom) {
				adAccessList.add(ad);
			} else {
				adAccessList.add(0, ad);
			}
		}

		public synchronized NativeAdAccess fetchAd(String adType, boolean removeAfterGet) {
			List<NativeAdAccess> adAccessList = loadAdList(adType);
			if (adAccessList.isEmpty()) {
				return null;
			}

			// 移除头部所有失效的广告
			while (true) {
				// An invalid or expired head is removed, so the loop ends on the first usable ad
				// or on an empty list.
				if (adAccessList.isEmpty()) {
					return null;
				} else if (!adAccessList.get(0).isValid() || adAccessList.get(0).isExpired()) {
					adAccessList.remove(0);
				} else {
					break;
				}
			}

			// popAdCandidate always removes the ad it returns.
			if (removeAfterGet) {
				return adAccessList.remove(0);
			} else {
				return adAccessList.get(0);
			}
		}

		/**
		 * Creates an empty list on first use, so put and fetchAd never get null.
		 */
		private synchronized List<NativeAdAccess> loadAdList(String placementId) {
			List<NativeAdAccess> adList = mLoadedAdAccessMap.get(placementId);
			if (adList == null) {
				adList = new LinkedList<NativeAdAccess>();
				mLoadedAdAccessMap.put(placementId, adList);
			}
			return adList;
		}
	}

	/**
	 * Static, so ads cached by one handler are available to later handlers for the same placement.
	 */
	private static class AdCandidatePool {
		private static Map<String, AdAccessPool> sPlacementAdCandidate = new HashMap<String, AdAccessPool>();

		public static void put(String placementId, String adType, NativeAdAccess ad, boolean appendBottom) {
			AdAccessPool pool = getAdCandidate(placementId);
			pool.put(adType, ad, appendBottom);
		}

		public static NativeAdAccess popAdCandidate(String placementId, String adType) {
			AdAccessPool pool = getAdCandidate(placementId);
			return pool.fetchAd(adType, true);
		}

		/**
		 * Synchronized so that concurrent callers share one pool per placement.
		 */
		private static synchronized AdAccessPool getAdCandidate(String placementId) {
			AdAccessPool pool = sPlacementAdCandidate.get(placementId);
			if (pool == null) {
				pool = new AdAccessPool();
				sPlacementAdCandidate.put(placementId, pool);
			}
			return pool;
		}
	}
}
