/*
 * Loads one native ad for a configured placement and hands it to the app. The constructor picks a
 * parallel or serial request handler from the access config, and loadAd gives that handler an
 * internal listener; the first load or error it reports is kept and passed on to the app's
 * NativeAdListener. After a load, the cover and icon can be fetched into a file cache on a
 * background thread, run through an optional ImageProcessor and checked on the main thread before
 * onAdLoaded fires. Getters return empty defaults until an ad is held. registerViewForInteraction
 * and unregisterViews bind the ad to views, and destroy tears everything down on the main thread.
 */
package com.dormetix.ad.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.ads.NativeAdsManager;
import com.dormetix.ad.core.access.GGNativeAd;
import com.dormetix.ad.core.access.NativeAdAccess;
import com.dormetix.ad.core.request.ParallelRequestHandler;
import com.dormetix.ad.core.request.RequestHandler;
import com.dormetix.ad.core.request.SerialRequestHandler;
import com.dormetix.ad.core.utils.AdStatHelper;
import com.dormetix.ad.core.utils.Utils;
import com.dormetix.common.Http;
import com.dormetix.common.Logger;
import com.dormetix.common.MD5Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class HolaNativeAd {
	static final String TAG = "Hola.ad.HolaNativeAd";
	
	private Context mContext;
	private String mPlacement;
	private String mStatViewId;
	private RequestHandler mRequestHandler;
	
	/**
	 * Bound to the main looper, so every callback and cleanup posted through it runs on the UI
	 * thread, whatever thread posts it.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	
	private boolean mCacheCover = false;
	private boolean mCacheIcon = false;
	
	private NativeAdListener mCustomAdListener;
	private ImageProcessor mImageProcessor;
	private NativeAdAccess mLoadedNativeAd;
	private String mCurrentAdType;
	private long mLoadedTimestamp;
	private Bitmap mCover, mIcon;
	/**
	 * Set by the first onAdLoaded or onError and never cleared, so only the first result reaches
	 * the listener for the life of this object.
	 */
	private boolean mDone = false;
	private boolean mDestroyed = false;
	/**
	 * True between a registration that sent the shown stat and the next unregisterViews, so the
	 * stat is sent once per registration cycle.
	 */
	private boolean mHasRegisterInteraction;
	
	public static final int AD_LOAD_TIMEOUT = -10000;
	
	public static final int AD_LOAD_ERROR_UNKNOWN = -65535;

	public static final int AD_PARSE_ERROR = -10085;

	public static final int AD_RESULT_EMPTY = -10087;

	public static final int AD_RESULT_INVALID = -10088;
	
	public HolaNativeAd(Context context, String configPlacement) {
		mContext = context.getApplicationContext();
		mPlacement = configPlacement;
		mStatViewId = AdSettings.getAccessConfig().getStatViewId(configPlacement);
		
		PendingAdFactory serialPendingAdFactory = AdSettings.getAccessConfig().getAdSerialPendingList(configPlacement);
		PendingAdFactory fixedPendingAdFactory = AdSettings.getAccessConfig().getAdParallelPendingList(configPlacement);
		
		// A parallel list takes priority, but only when it is a FixedPendingAdFactory; otherwise
		// the serial list is used. When neither applies, no handler is created.
		if(fixedPendingAdFactory != null && fixedPendingAdFactory instanceof PendingAdFactory.FixedPendingAdFactory){
			mRequestHandler = new ParallelRequestHandler(mContext, AdSettings.getParallelLoadTimeout(), configPlacement, mStatViewId, (PendingAdFactory.FixedPendingAdFactory)fixedPendingAdFactory);
		} else if(serialPendingAdFactory != null){
			mRequestHandler = new SerialRequestHandler(mContext, AdSettings.getLoadTimeout(), configPlacement, mStatViewId, serialPendingAdFactory);
		}
	}

	/**
	 * 获取广告的展示位
	 * 
	 * @return
	 */
	public String getPlacement() {
		return mPlacement;
	}
	
	/**
	 * 是否加载预加载cover和icon图片.等同于调用
	 * 
	 * <pre>
	 * <code>setPreloadImage(preload, preload);</code>
	 * </pre>
	 * 
	 * @param preload
	 *            true/false
	 */
	public void setPreloadImage(boolean preload) {
		setPreloadImage(preload, preload);
	}

	/**
	 * 设置预解析广告所关联的图片
	 * 
	 * @param cacheCover
	 *            是否解析 cover 图片
	 * @param cacheIcon
	 *            是否解析 icon 图片
	 */
	public void setPreloadImage(boolean cacheCover, boolean cacheIcon) {
		mCacheCover = cacheCover;
		mCacheIcon = cacheIcon;
	}

	/**
	 * 开始载入广告
	 */
	public void loadAd() {
		// The internal listener filters what the handler reports, so the app listener sees at most
		// one of onAdLoaded or onError.
		mRequestHandler.loadAd(mAccessNativeAdListener);
	}

	public CharSequence getTitle() {
		if (mLoadedNativeAd != null) {
			// With debug on, the ad type is prefixed: type T and title Foo give "T:Foo".
			return AdSettings.isDebugEnable() ? mCurrentAdType + ":" + mLoadedNativeAd.getTitle()
					: mLoadedNativeAd.getTitle();
		}
		return "";
	}

	public CharSequence getText() {
		if (mLoadedNativeAd != null) {
			return AdSettings.isDebugEnable() ? mCurrentAdType + ":" + mLoadedNativeAd.getText()
					: mLoadedNativeAd.getText();
		}
		return "";
	}

	/**
	 * 返回0-5的浮点数,0~5范围外表示无评分
	 * 
	 */
	public float getRate() {
		if (mLoadedNativeAd != null) {
			return mLoadedNativeAd.getRate();
		}
		return -1F;
	}

	public CharSequence getCallToAction() {
		if (mLoadedNativeAd != null) {
			return mLoadedNativeAd.getCallToAction();
		}
		return "";
	}

	public String getIconUrl() {
		if (mLoadedNativeAd != null) {
			return mLoadedNativeAd.getIconUrl();
		}
		return "";
	}

	public String getCoverUrl() {
		if (mLoadedNativeAd != null) {
			return mLoadedNativeAd.getCoverUrl();
		}
		return "";
	}

	private boolean mFatKeyClickWrapped = false;
	private List<View> mFatKeyClickedViews = new ArrayList<View>();

	/**
	 * 注册交易事件.parentView 和 views必传
	 * 
	 * @param parentView
	 * @param views
	 */
	public void registerViewForInteraction(final View parentView, final List<View> views) {

		// The one-argument form passes a null view on to the two-argument form, which returns at
		// once on null.
		tryReplaceAdTip(parentView);

		// Only ads whose shown stat is handled here are registered by this method; for any other
		// ad nothing is bound.
		if (mLoadedNativeAd != null && mLoadedNativeAd.handleShownStatByParent()) {
			if (!mHasRegisterInteraction) {
				mHasRegisterInteraction = true;
				AdStatHelper.statShown(mStatViewId, mLoadedNativeAd.getStatOfferId());
			}

			// Fat-key mode defers the real registration with the underlying ad until one of the
			// views is clicked, and then re-dispatches that click with performClick.
			if (AdSettings.getAccessConfig().useFatKeyClick(this)) {
				mFatKeyClickWrapped = true;

				View.OnClickListener onFatKeyClicked = new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						mLoadedNativeAd.registerViewForInteraction(parentView, views);
						// 执行原有的clicked事件
						v.performClick();
					}
				};

				for (View view : views) {
					view.setOnClickListener(onFatKeyClicked);
					// Each wrapped view is recorded so unregisterViews can remove the listener.
					// Registering twice adds duplicates, which the later clearing handles without
					// harm.
					mFatKeyClickedViews.add(view);
				}

				Logger.i(TAG, "fat key register:" + mLoadedNativeAd.getTitle());

			} else {
				mFatKeyClickWrapped = false;
				mLoadedNativeAd.registerViewForInteraction(parentView, views);
			}
		}
	}

	/**
	 * 取消注册交易事件
	 */
	public void unregisterViews() {

		resetAdTip();

		// 如果是直接处理交易统计的广告,并且没有注册过交易统计则不要执行取消注册事件
		if (mLoadedNativeAd != null && (!mLoadedNativeAd.handleShownStatByParent() || mHasRegisterInteraction)) {
			try {
				// Exceptions from the underlying ad are swallowed so the click-listener cleanup
				// and flag reset below still run.
				mLoadedNativeAd.unregisterViews();
			} catch (Exception e) {
			}

			if (mFatKeyClickWrapped && mFatKeyClickedViews.size() > 0) {
				Logger.i(TAG, "fat key unregister:" + mLoadedNativeAd.getTitle());
				for (View view : mFatKeyClickedViews) {
					view.setOnClickListener(null);
				}
				mFatKeyClickedViews.clear();
			}

			mHasRegisterInteraction = false;
			mFatKeyClickWrapped = false;
		}
	}

	/**
	 * 设置广告载入、点击等事件的回调方法
	 */
	public void setAdListener(NativeAdListener listener) {
		mCustomAdListener = listener;
	}

	/**
	 * 设置图片处理方法,比如裁剪
	 */
	public void setImageProcessor(ImageProcessor imageProcessor) {
		mImageProcessor = imageProcessor;
	}

	public static interface ImageProcessor {
		
		/**
		 * 
		 * @param srcBitmap 图片源
		 * @param isIcon 表示是否是icon图片，cover为false
		 * @return 返回处理过的Bitmap
		 */
		public Bitmap getBitmap(Bitmap srcBitmap, boolean isIcon);

	}

	public static interface NativeAdListener {
		
		/**
		 * cover,icon加载之前的回调
		 */
		public void onAdDataLoadedBeforeImageProcessed(HolaNativeAd ad);

		/**
		 * 广告已载入、可以进行页面布局
		 * 
		 */
		public void onAdLoaded(HolaNativeAd ad);

		/**
		 * 广告载入失败
		 * 
		 * @param ad
		 * @param error
		 */
		public void onError(HolaNativeAd ad, String error);
		
		/**
		 * 当用户点击广告的时候会回调
		 */
		public void onAdClicked(HolaNativeAd ad);

	}

	public boolean hasRegisterInteraction() {
		// An ad whose stat is handled here answers from the local flag. An ad implementing
		// RegisterHandler answers for itself. Any other ad, or no ad, falls back to the local
		// flag.
		if (getCurrentNativeAd() != null) {
			if (getCurrentNativeAd().handleShownStatByParent()) {
				return mHasRegisterInteraction;
			} else if (getCurrentNativeAd() instanceof RegisterHandler) {
				return ((RegisterHandler) getCurrentNativeAd()).hasRegisterInteraction();
			}
		}
		return mHasRegisterInteraction;
	}

	/**
	 * 销毁所有的数据、回收bitmap
	 */
	public void destroy() {
		// Set before any cleanup so the load listener and a running download thread see it at once
		// and stop delivering results.
		mDestroyed = true;
		// View and bitmap cleanup runs on the main thread; from any other thread it is posted
		// there instead.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			destroyCurrentAd();
			recycleBitmap();
			mRequestHandler.destroy();
		} else {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					destroyCurrentAd();
					recycleBitmap();
					mRequestHandler.destroy();
				}
			});
		}
		// Cleared synchronously so that delayed or posted onAdLoaded runnables, which re-check the
		// listener, deliver nothing after destroy.
		this.mCustomAdListener = null;
		mFatKeyClickedViews.clear();
	}

	private ImageView mAdTipImage = null;
	private Drawable mReplacedDrawable = null;

	public void tryReplaceAdTip(final View parent) {
		if (parent != null && mLoadedNativeAd != null) {
			if (mAdTipImage == null) {
				tryReplaceAdTip(parent, null);
			}
		}
	}

	/**
	 * Requires a loaded ad, because the ad type is read here. For QQ ads the view's current
	 * drawable is kept so resetAdTip can put it back.
	 */
	public void tryReplaceAdTip(final View parent, final ImageView adTipView) {
		if (adTipView == null) {
			return;
		}

		mAdTipImage = adTipView;

		if (AdConstant.Offer.QQ.equals(mLoadedNativeAd.getAdType())) {
			mReplacedDrawable = mAdTipImage.getDrawable();
		}
	}

	private void resetAdTip() {
		if (mAdTipImage != null) {
			// Only a drawable that tryReplaceAdTip saved is put back.
			if (mReplacedDrawable != null) {
				mAdTipImage.setImageDrawable(mReplacedDrawable);
			}
			// The view reference is dropped even when no drawable was saved, so each registration
			// starts with no tip view.
			mAdTipImage = null;
			mReplacedDrawable = null;
		}
	}

	/**
	 * 调用所有广告类的destroy销毁方法
	 */
	private void destroyCurrentAd() {
		destroyAd(mLoadedNativeAd);
	}

	private void destroyAd(final NativeAdAccess nativeAd) {
		if (nativeAd != null) {
			// The ad listener is detached first so the ad cannot call back into this object while
			// it is being torn down.
			nativeAd.setAdListener(null);
			try {
				unregisterViews();
			} catch (Exception e) {
			}
			
			try {
				nativeAd.destroy();
			} catch (Exception e) {
				Logger.e(TAG, "destroy error", e);
			}
		}
	}

	public boolean isDestroyed() {
		return mDestroyed;
	}
	
	/**
	 * Re-runs the post-load path. When image preload is on, it reads the held ad, so it must be
	 * called after an ad has loaded.
	 */
	public void popupForPreloadFactory(){
		handleOnAdLoaded();
	}

	private NativeAdAccess.NativeAdAccessListener mAccessNativeAdListener = new NativeAdAccess.NativeAdAccessListener() {
		@Override
		public synchronized void onError(final NativeAdAccess ad, int errorCode, String errorMessage) {
			
			if (mDestroyed || mDone || mLoadedNativeAd != null) {
				return;
			}
			
			mDone = true;
			if (mCustomAdListener != null) {
				mCustomAdListener.onError(HolaNativeAd.this, errorMessage);
			}
		}

		@Override
		public synchronized void onAdLoaded(final NativeAdAccess ad) {
			// A later success is dropped once an earlier success or error has been delivered, or
			// after destroy.
			if (mDone || mDestroyed || mLoadedNativeAd != null) {
				return;
			}
			
			mDone = true;
			mLoadedNativeAd = ad;
			mCurrentAdType = ad.getAdType();
			mLoadedTimestamp = System.currentTimeMillis();
			handleOnAdLoaded();
		}
		
		@Override
		public void onAdClicked(NativeAdAccess ad) {
			if(mCustomAdListener != null){
				mCustomAdListener.onAdClicked(HolaNativeAd.this);
			}
			
			if(mOnAdClickRunnable != null){
				mOnAdClickRunnable.run();
			}
		}
	};

	@Deprecated
	public long getLoadedTimestamp() {
		return mLoadedTimestamp;
	}
	
	/**
	 * onAdLoaded本地图片预解析,成功后则调用onAdLoaded回调
	 */
	private void handleOnAdLoaded() {
		
		// The data callback fires before any image work, so the app can lay out text while images
		// load.
		if (mCacheCover || mCacheIcon) {
			invokeCustomOnAdDataLoaded();
		}

		//如果没有加载图片,外部处理or不需要加载图片 or 需要下载图片但是已经赋值过了.则立即回调
		if((!mCacheCover && !mCacheIcon) || 
				!mLoadedNativeAd.handleDownloadByParent() ||
				!((mCacheCover && !TextUtils.isEmpty(getCoverUrl()) && !Utils.isValidBitmap(mCover)) || 
				(mCacheIcon && !TextUtils.isEmpty(getIconUrl()) && !Utils.isValidBitmap(mIcon)))){
			
			invokeCustomOnAdLoaded();
			
		}else{

			// The cover and then the icon are fetched one after the other on this thread, and each
			// passes through the processor only if it decoded.
			Thread thread = new Thread() {

				@Override
				public void run() {
					AtomicInteger downloadCount = new AtomicInteger(0);

					if (mCacheCover && !TextUtils.isEmpty(getCoverUrl())) {
						Logger.d(TAG, "download or decode cover now");
						mCover = downloadImage(getCoverUrl(), downloadCount);

						if (mImageProcessor != null && mCover != null) {
							mCover = mImageProcessor.getBitmap(mCover, false);
						}
					}

					if (mCacheIcon && !TextUtils.isEmpty(getIconUrl())) {
						Logger.d(TAG, "download or decode image now");
						
						mIcon = downloadImage(getIconUrl(), downloadCount);

						if (mIcon != null && mImageProcessor != null) {
							mIcon = mImageProcessor.getBitmap(mIcon, true);
						}
					}

					// After destroy, the bitmaps just made are recycled here and no callback is
					// posted.
					if (mDestroyed) {
						recycleBitmap();
						return;
					}

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							if (mCustomAdListener != null) {
								//只要需要图片且图片不存在,就返回错误
								if ((mCacheCover && !TextUtils.isEmpty(getCoverUrl()) && !Utils.isValidBitmap(mCover)) 
										|| (mCacheIcon && !TextUtils.isEmpty(getIconUrl()) && !Utils.isValidBitmap(mIcon))) {
										
									Logger.d(TAG, "load error for bitmap cover:" + mCover
											+ " icon:" + mIcon);
									
									mCustomAdListener.onError(HolaNativeAd.this, "bitmap download or decode error");
									
								} else {
									invokeCustomOnAdLoaded();
								}
							}
						}
					});

				}

			};
			try {
				thread.start();
			} catch (Throwable t) {
				// If the thread cannot start, the failure is still reported on the main thread as
				// an image error.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (mCustomAdListener != null) {
							mCustomAdListener.onError(HolaNativeAd.this, "bitmap downoad or decode error");
						}						
					}
				});
			}
		}
	}

	private void invokeCustomOnAdLoaded() {
		if (mCustomAdListener != null) {
			// The delay applies only when image preload is on. The runnable checks the listener
			// again, since destroy may clear it before the delay ends.
			if (AdSettings.getLoadImgDelay() > 0 && (mCacheCover || mCacheIcon)) {
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (mCustomAdListener != null) {
							mCustomAdListener.onAdLoaded(HolaNativeAd.this);
						}		
					}
				}, AdSettings.getLoadImgDelay());

			} else {
				mCustomAdListener.onAdLoaded(HolaNativeAd.this);
			}
		}
		if (AdSettings.isDebugEnable()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, "onAdLoaded:" + mCurrentAdType + " place:" + mPlacement,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private void invokeCustomOnAdDataLoaded() {
		if (AdSettings.isDebugEnable()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, "invokeCustomOnAdDataLoaded:" + mCurrentAdType + " place:" + mPlacement,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		if (mCustomAdListener != null) {
			// Called from handleOnAdLoaded on whatever thread delivered the load; unlike
			// onAdLoaded, it is not posted to the main thread.
			mCustomAdListener.onAdDataLoadedBeforeImageProcessed(this);
		}
	}

	private Runnable mOnAdClickRunnable;
	public void setOnAdClickRunnable(Runnable runnable) {
		this.mOnAdClickRunnable = runnable;
	}

	public NativeAdAccess getCurrentNativeAd() {
		return mLoadedNativeAd;
	}

	public Bitmap getCover() {
		// For this ad type, a bitmap already shown in the ad's own image view wins over the
		// downloaded cover.
		if (mLoadedNativeAd != null && mLoadedNativeAd instanceof GGNativeAd) {
			GGNativeAd ggNativeAd = (GGNativeAd) mLoadedNativeAd;
			
			if (ggNativeAd.getImage() != null && ggNativeAd.getImage().getDrawable() != null
					&& ggNativeAd.getImage().getDrawable() instanceof BitmapDrawable) {

				return ((BitmapDrawable) ggNativeAd.getImage().getDrawable()).getBitmap();
			}
		}
		
		return mCover;
	}

	public Bitmap getIcon() {
		// The icon falls back from the ad's icon view to its logo view, and only then to the
		// downloaded icon.
		if (mLoadedNativeAd != null && mLoadedNativeAd instanceof GGNativeAd) {
			GGNativeAd ggNativeAd = (GGNativeAd) mLoadedNativeAd;
			
			if (ggNativeAd.getIcon() != null && ggNativeAd.getIcon().getDrawable() != null
					&& ggNativeAd.getIcon().getDrawable() instanceof BitmapDrawable) {
				return ((BitmapDrawable) ggNativeAd.getIcon().getDrawable()).getBitmap();

			} else if (ggNativeAd.getLogo() != null && ggNativeAd.getLogo().getDrawable() != null
					&& ggNativeAd.getLogo().getDrawable() instanceof BitmapDrawable) {
				return ((BitmapDrawable) ggNativeAd.getLogo().getDrawable()).getBitmap();
			}
		}
		return mIcon;
	}

	private Bitmap downloadImage(String url, AtomicInteger downloadCount) {
		// Files are named by the MD5 digest of the URL, so the same URL reuses one cached file,
		// and no network request is made when the file exists.
		File targetFile = getCacheFilePath(mContext, url);
		if (!targetFile.exists()) {
			// Counts real network fetches only; cache hits leave the counter unchanged.
			downloadCount.addAndGet(1);
			Http request = new Http(mContext);
			boolean result = request.get(url, null, targetFile);
			Logger.d(TAG, "download result:" + result);

			// Success is judged by whether the file now exists, not by the returned flag.
			if (!targetFile.exists()) {
				return null;
			}
		}
		return Utils.decodeFile(targetFile.getAbsolutePath(), false);
	}

	public static final File getCacheFilePath(Context context, String url) {
		return new File(AdSettings.getImagePath(context), MD5Utils.digest(url));
	}

	public boolean isExpired() {
		// With nothing loaded yet, the ad counts as expired.
		if (mLoadedNativeAd == null) {
			return true;
		}
		return mLoadedNativeAd.isExpired();
	}

	public boolean isLoaded() {
		if (mLoadedNativeAd != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * 	确定内部加载进来的广告类型
	 * 
	 * @param adTypeName 广告类型
	 */
	public boolean isAdType(String adTypeName) {
		// Before any ad loads, the type is null and every query returns false.
		if(mCurrentAdType != null){
			return mCurrentAdType.equals(adTypeName);
		}
		return false;
	}

	/**
	 * 回收bitmap
	 */
	public void recycleBitmap() {
		Utils.recycleBitmap(mIcon);
		Utils.recycleBitmap(mCover);
		// The fields are nulled after recycling, so getCover and getIcon stop returning recycled
		// bitmaps and the load check sees the images as missing.
		mIcon = null;
		mCover = null;
	}
	
	/**
	 * 
	 * 代理FacebookNativeAdsManager.NativeAdsManager, 帮助拉取广告,替换应用原有的构建NativeAdsManager代码
	 * 
	 * 例如
	 * 
	 * 之前构建方法
	 * <pre>
	 * NativeAdsManager manager = new NativeAdsManager(this, "", requestSize);
	 * manager.setListener(this);
	 * </pre>
	 * 
	 * 替换成
	 * <pre>
	 * NativeAdsManager manager = HolaNativeAd.newInstanceFbNativeAdsManager(this, "", requestSize);
	 * manager.setListener(this);
	 * </pre>
	 * 
	 * @param context
	 * @param placementId
	 * @param requestSize
	 */
	public static NativeAdsManager newInstanceFbNativeAdsManager(Context context, String placementId, int requestSize){
		// The application context is passed on, so the manager does not hold the caller's
		// Activity.
		return AdAccessFactory.newInstanceFbNativeAdsManager(context.getApplicationContext(), placementId, requestSize);
	}
	
	/**
	 * 由广告自身提供是否已注册交互的判断
	 */
	public interface RegisterHandler{
		boolean hasRegisterInteraction();
	}

}
