/*
 * Fetches one native ad offer from an HTTP endpoint and handles its impression and click tracking.
 * loadAd starts a background thread that builds a query URL of app and device parameters, reads a
 * JSON response, and keeps the first valid entry of its data array as mItem; success or failure is
 * posted to the listener on the main thread. The content getters return null, or 0 for the rate,
 * until mItem is set. registerViewForInteraction makes this object the click listener of the given
 * views and fires the impression URL. onClick opens the click URL in a browser, notifies the
 * listener and fires the click-log URL. destroy only sets a flag that loading and clicks check.
 */
package com.dormetix.ad.core.access;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.dormetix.ad.core.AdSettings;
import com.dormetix.ad.core.HolaNativeAd;
import com.dormetix.ad.core.utils.Utils;
import com.dormetix.common.AsyncTask;
import com.dormetix.common.IOUtils;
import com.dormetix.common.Logger;
import com.dormetix.common.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AffNativeAd implements View.OnClickListener, NativeAdAccess {

	private static final String TAG = "Hola.ad.AffNativeAd";
	/**
	 * getUrl appends the query string directly after the trailing "?".
	 */
	private static final String AN_URL = "https://i.adserver.example/ad?";
	
	/**
	 * Caps how many impression requests this instance starts; a failed request clears mImpSent so
	 * a later registration can retry until this count is reached.
	 */
	private static final int IMP_SEND_MAX_COUNT = 3;
	protected Context mContext;
	protected NativeAdAccessListener mListener;
	protected String mPlacementId;
	protected String mAdType = null;
	protected AffNativeAdItem mItem = null;
	protected int mImpSendTime = 0;
	protected boolean mImpSent = false;
	protected boolean mIsLoading = false;
	protected boolean mDestroyed = false;
	/**
	 * Set in handleOnLoaded; zero means the ad was never loaded, and isExpired treats that as
	 * expired.
	 */
	protected long mLoadedTimestamp;
	protected List<View> mViews = null;
	/**
	 * Main-looper handler, so listener callbacks run on the UI thread even though loading happens
	 * on a worker thread.
	 */
	protected Handler mHandler = new Handler(Looper.getMainLooper());

	public AffNativeAd(Context context, String placementId, String adType) {
		mContext = context.getApplicationContext();
		mPlacementId = placementId;
		mAdType = adType;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public boolean handleDownloadByParent() {
		return true;
	}

	/**
	 * 判断广告是否过期
	 */
	@Override
	public boolean isExpired() {
		// Example: with a limit of 3,600,000 ms from AdSettings, an ad loaded 3,700,000 ms ago is
		// expired.
		if (mLoadedTimestamp == 0
				|| (System.currentTimeMillis() - mLoadedTimestamp) > AdSettings
						.getExpireTime(mAdType)) {
			return true;
		} else {
			return false;
		}
	}
	
	
	@Override
	public void loadAd() {
		// Stops repeated calls from starting a second fetch; the flag is cleared when
		// loadAdInternal returns, whatever the outcome.
		if (mIsLoading) { // already loading
			return;
		}

		mIsLoading = true;

		new Thread() {
			public void run() {
				loadAdInternal();

				mIsLoading = false;
			};
		}.start();
	}

	public boolean isAdLoaded() {
		if (mItem != null) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 加载广告返回数据之后，此 API 才可用
	 */
	@Override
	public String getCallToAction() {
		if (mItem == null) {
			return null;
		}

		return mItem.mCallToAction;
	}

	/**
	 * 加载广告返回数据之后，此 API 才可用
	 */
	@Override
	public String getTitle() {
		if (mItem == null) {
			return null;
		}

		return mItem.mTitle;
	}

	/**
	 * 加载广告返回数据之后，此 API 才可用
	 */
	@Override
	public String getText() {
		if (mItem == null) {
			return null;
		}

		return mItem.mText;
	}

	/**
	 * 加载广告返回数据之后，此 API 才可用
	 */
	@Override
	public float getRate() {
		if (mItem == null) {
			return 0;
		}

		// The item gives -1 for a missing or non-numeric rating, while 0 here means no offer has
		// loaded.
		return mItem.getRate();
	}

	/**
	 * 加载广告返回数据之后，此 API 才可用
	 */
	@Override
	public String getIconUrl() {
		if (mItem == null) {
			return null;
		}

		return mItem.mIconUrl;
	}

	/**
	 * 加载广告返回数据之后，此 API 才可用
	 */
	@Override
	public String getCoverUrl() {
		if (mItem == null) {
			return null;
		}

		return mItem.mCoverUrl;
	}

	@Override
	public void setAdListener(NativeAdAccessListener listener) {
		mListener = listener;
	}

	protected boolean mAddedShownStat = false;

	@Override
	public void registerViewForInteraction(View container, List<View> views) {
		// Before data arrives, nothing is attached and no impression is sent, so callers must
		// register again after onAdLoaded.
		if (mItem == null) { // 数据未返回
			return;
		}

		//attach click events to all views
		if (views != null) {
			for (View v : views) {
				v.setOnClickListener(this);
			}
			
			// The list is kept so unregisterViews can clear the views' listeners.
			mViews = views;
		}
		
		//generate shown event 
		if (!mAddedShownStat) {
			mAddedShownStat = true;
		}
		
		// An empty formatted URL means the offer has no impression tracking.
		final String impUrl = mItem.getFormatImpUrl(mContext, true);
		if (TextUtils.isEmpty(impUrl)) {
			Logger.d(TAG, "impUrl is null, no need to send");
			return;
		}
		
		if (mImpSent) {
			Logger.d(TAG, "imp sending on process or done, return...");
			return;
		}
		
		// Example: the first registration sends (count 1); if it fails, the second and third may
		// retry, and no further attempt is ever made.
		if (mImpSendTime >= IMP_SEND_MAX_COUNT) {
			Logger.d(TAG, "imp sending reach max count, return...");
			return;
		}
		
		// now start send imp url
		mImpSent = true;
		mImpSendTime ++;
		
		Logger.d(TAG, "start imp url:" + impUrl);
		AsyncTask.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					connectUrl(impUrl, false);
				} catch (Exception e) {
					Logger.e(TAG, "send imp url error", e);
					// Only a failure resets the flag; after a success, later registrations skip
					// sending.
					mImpSent = false;
				}
			}
		});
		
		
	}

	@Override
	public void unregisterViews() {
		// Clears only the listeners set by the most recent registration.
		if (mViews != null) {
			for (View view : mViews) {
				view.setOnClickListener(null);
			}
			
			mViews = null;
		}
	}

	@Override
	public void destroy() {
		// A running fetch is not cancelled; loadAdInternal checks this flag before and after the
		// request and then skips its callbacks.
		mDestroyed = true;
	}

	@Override
	public void onClick(View v) {
		if (mItem == null) { //no ad
			return;
		}
		
		if (mDestroyed) { //destroyed
			return;
		}
		
		//start click
		Logger.d(TAG, "start click url:" + mItem.getFormatClkUrl(mContext, true));
		Utils.launchBrowserIntent(mContext, mItem.getFormatClkUrl(mContext, true));
		
		if (mListener != null) {
			mListener.onAdClicked(this);
		}
		
		// The click log is sent once per click with no retry or count, unlike impressions.
		final String clkLogUrl = mItem.getFormatClkLogUrl(mContext, true);
		if (TextUtils.isEmpty(clkLogUrl)) {
			Logger.d(TAG, "clkLogUrl is null, no need to send");
			return;
		}
		
		Logger.d(TAG, "start clkLog url:" + clkLogUrl);
		AsyncTask.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					connectUrl(clkLogUrl, false);
				} catch (Exception e) {
					Logger.e(TAG, "send imp url error", e);
				}
			}
		});
	}

	@Override
	public String getAdType() {
		return mAdType;
	}

	@Override
	public String getStatOfferId() {
		// Example: ad type "x" with offer id "42" gives "x-42"; without an offer id the result is
		// just the type.
		if (mItem != null && !TextUtils.isEmpty(mItem.getOfferId())) {
			return getAdType() + "-" + mItem.getOfferId();
		} else {
			return getAdType();
		}
	}

	@Override
	public boolean handleShownStatByParent() {
		return true;
	}
	
	/**
	 * Requires a loaded offer, and it returns the formatted click-log URL rather than the browser
	 * click URL.
	 */
	public String getClickUrl() {
		return mItem.getFormatClkLogUrl(mContext, true);
	}

	/**
	 * Returns null for an offer without a click URL, and the loading loop skips such entries.
	 */
	protected AffNativeAdItem parseAdItem(JSONObject json, String placement)
			throws Exception {
		AffNativeAdItem ret = new AffNativeAdItem(json, placement);
		if (ret == null || ret.mOfferId == null
				|| TextUtils.isEmpty(ret.mClkUrl)) { // invalid offer
			return null;
		}

		return ret;
	}

	private void loadAdInternal() {
		// The flag is checked again after the network call because destroy can run while the
		// request is in progress.
		if (mDestroyed) { // already destroyed
			return;
		}

		String url = getUrl();

		Logger.d(TAG, "AffNativeAd url is:" + url);

		try {
			String result = connectUrl(url, true);
			Logger.d(TAG, "result is:" + result);

			if (mDestroyed) { // already destroyed
				return;
			}
			
			JSONObject json = new JSONObject(result);
			// optInt gives 0 when "code" is missing, so a response without a code counts as
			// success.
			int code = json.optInt("code");
			if (code != 0) {
				handleOnError("result code error:" + code);
				return;
			}
			
			// A missing or empty data array falls through to the "result is empty" error.
			JSONArray arr = json.optJSONArray("data");
			if (arr != null && arr.length() > 0) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject item = arr.getJSONObject(i);
					
					AffNativeAdItem adItem = null;
					try {
						adItem = parseAdItem(item, mPlacementId);
						// parseAdItem returns null for an invalid offer, which is skipped; the first
						// valid entry of data is used.
						if (adItem != null) { // already got a valid item
							mItem = adItem;
							
							handleOnLoaded(getAdType());
							
							return;
						}
					} catch (Exception e) {
						// An exception on any entry ends the loop, so later entries are not tried.
						handleOnError(e.getMessage());
						return;
					}
				}
			} 
			
			if (mDestroyed) { // already destroyed
				return;
			}
			
			handleOnError("result is empty");
			
			return;
		} catch (Throwable e) {
			Logger.e(TAG, "error getResult", e);
			handleOnError("result error:" + e.getMessage());
		}
	}

	protected void handleOnLoaded(final String startLoadType) {
		// The timestamp is set before the post, so isExpired is already current when the listener
		// runs.
		mLoadedTimestamp = System.currentTimeMillis();
		
		if (mListener != null) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// The listener is read again on the main thread, so clearing it before the
					// post runs suppresses the callback.
					if (mListener != null) {
						mListener.onAdLoaded(AffNativeAd.this);
					}
				}
			});
			
		}
	}

	protected void handleOnError(final String errorMessage) {
		if (mListener != null) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (mListener != null) {
						mListener.onError(AffNativeAd.this, HolaNativeAd.AD_LOAD_ERROR_UNKNOWN, errorMessage);
					}
				}
			});
		}
	}

	/**
	 * Returns the body of a 200 response when getResult is true, and otherwise null after a 200;
	 * any other status throws IOException, and the connection is disconnected in every case.
	 */
	private String connectUrl(String url, boolean getResult)
			throws Exception {
		HttpURLConnection conn = null;

		try {
			conn = NetworkUtils.createHttpUrlConnection(mContext, url);
			conn.setInstanceFollowRedirects(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.connect();

			int statusCode = conn.getResponseCode();

			Logger.d(TAG, "return headers:" + conn.getHeaderFields().toString());
			if (statusCode == HttpURLConnection.HTTP_OK) {
				if (getResult) {
					InputStream is = null;

					try {
						is = conn.getInputStream();
						return IOUtils.toString(is, 0);
					} finally {
						IOUtils.closeQuietly(is);
					}
				}
			} else {
				throw new IOException("error statuscode:" + statusCode);
			}
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Throwable e) {
				}
			}
		}

		return null;
	}


	protected String getBaseUrl() {
		return AN_URL;
	}

	protected String getUrl() {
		StringBuilder builder = new StringBuilder();
		builder.append(getBaseUrl());
		// Each value goes through encode, which turns null into an empty value, so the key is
		// still sent; for example, a null carrier yields "&carrier=".
		builder.append("a=").append(encode(AdSettings.getAccessConfig().getPid(mContext)));
		builder.append("&").append("v=").append(encode(Utils.getPackageVersionCode(mContext, mContext.getPackageName()) + ""));
		builder.append("&").append("placement=").append(encode(mPlacementId));
		String gaid = AdSettings.getAccessConfig().getGaid(mContext);
		if (AdSettings.isDebugEnable() && TextUtils.isEmpty(gaid)) {
			 gaid = "00000000-0000-0000-0000-000000000000";
		}
		builder.append("&").append("gaid=").append(encode(gaid));
		builder.append("&").append("imei=").append(encode(Utils.getDeviceId(mContext)));
		builder.append("&").append("androidid=").append(encode(Utils.getAndroidId(mContext)));
		builder.append("&").append("model=").append(encode(android.os.Build.MODEL));
		builder.append("&").append("brand=").append(encode(android.os.Build.BRAND));
		builder.append("&").append("osv=").append(encode(Utils.getAndroidSdk(mContext) + ""));
		builder.append("&").append("carrier=").append(encode(Utils.getCarrier(mContext)));
		builder.append("&").append("network=").append(encode(NetworkUtils.getNetWorkType(mContext)));
		builder.append("&").append("locale=").append(encode(Utils.getLocale(mContext)));
		// Sent as short axis by long axis, for example 1080x1920, whatever the orientation.
		builder.append("&").append("screen=").append(encode(Utils.getScreenShortAxisWidth(mContext) + "x" + Utils.getScreenLongAxisWidth(mContext)));
		
		return builder.toString();
	}

	private String encode(String txt) {
		if (txt == null) {
			return "";
		}
		
		return Utils.encode(txt);
	}

	/**
	 * One offer parsed from a data entry; the placement is used to format its tracking and click
	 * URLs.
	 */
	protected static class AffNativeAdItem {

		public String mPlacement;
		public String mOfferId;
		public String mClkUrl;
		public String mClkLogUrl;
		public String mImpUrl;
		public String mIconUrl;
		public String mCoverUrl;
		public String mTitle;
		public String mText;
		public String mCallToAction;
		public String mRate;

		protected AffNativeAdItem(JSONObject json, String placement) {
			mPlacement = placement;

			// optString without a default gives an empty string for a missing key.
			mOfferId = json.optString("id");
			mClkUrl = json.optString("clkUrl");
			mClkLogUrl = json.optString("clkLogUrl");
			mImpUrl = json.optString("impUrl");
			mIconUrl = json.optString("icon");
			mCoverUrl = json.optString("img");
			mTitle = json.optString("title", "");
			mText = json.optString("text", "");
			mCallToAction = json.optString("cta", "");
			mRate = json.optString("rating","");
		}

		/**
		 * With format true, the URL goes through Utils.getFormatUrl with this offer's placement;
		 * otherwise the raw value is returned.
		 */
		public String getFormatClkUrl(Context context, boolean format) {
			if (format) {
				return Utils.getFormatUrl(context, mClkUrl, mPlacement);
			} else {
				return mClkUrl;
			}
		}

		public String getFormatImpUrl(Context context, boolean format) {
			if (format) {
				return Utils.getFormatUrl(context, mImpUrl, mPlacement);
			} else {
				return mImpUrl;
			}
		}
		
		public String getFormatClkLogUrl(Context context, boolean format) {
			if (format) {
				return Utils.getFormatUrl(context, mClkLogUrl, mPlacement);
			} else {
				return mClkLogUrl;
			}
		}
		
		/**
		 * Example: "4.5" gives 4.5f, while an empty or non-numeric rating gives -1.
		 */
		public float getRate() {
			if (TextUtils.isEmpty(mRate)) {
				return -1;
			}
			
			try {
				return Float.parseFloat(mRate);
			} catch (Exception e) {
			}
			
			return -1;
		}
		
		public String getOfferId() {
			return mOfferId;
		}
		
	}

	
}
