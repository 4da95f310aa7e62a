/*
 * Holds process-wide static settings for the ad module: the access config from the host app,
 * download paths, load timeouts, the stat flag and an image load delay. setup must run before
 * anything reads getAccessConfig, since getExpireTime calls the config without a null check.
 * Setters simply overwrite static fields without validation; getters return them. The path getters
 * fall back to app directories when no config or no custom path is set.
 */
package com.dormetix.ad.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dormetix.ad.core.access.DUNativeAd;
import com.dormetix.ad.core.support.AdException;
import com.dormetix.ad.core.utils.Utils;
import com.dormetix.common.Logger;

import java.io.File;
import java.util.Map;

/**
 * 主要负责一些参数设置和初始化
 * 
 *
 */
public class AdSettings {
	private final static String TAG = AdConstant.TAG_PREFIX + "AdSettings";

	/**
	 * Null until setup; read by AdAccessFactory and getExpireTime.
	 */
	private static AdAccessConfig sAccessConfig = null;
	
	/**
	 * Null or empty means the default path; a custom path is honored only once a config has been
	 * set.
	 */
	private static String sImagePath = null;
	private static String sSdkPath = null;
	
	private static boolean sDebug = false;
	private static boolean sStatEnable = true;
	
	/**
	 * All three values are in milliseconds.
	 */
	private static long sLoadTimeout = 30000;
	private static long sParallelLoadTimeout = 15000;
	private static long sLoadImgDelay = 0;
	
	/**
	 * 需要传入{@link AdAccessConfig} 实现类进行定制
	 * @param context
	 * @param debug
	 * @param adAccessConfig 
	 */
	public static void setup(Context context, boolean debug, AdAccessConfig adAccessConfig) {
		sDebug = debug;
		Logger.setLogEnable(debug);
		// Assigned before the null check, so a null config is stored before the exception is
		// thrown and getAccessConfig then returns null.
		sAccessConfig = adAccessConfig;
		if(null == adAccessConfig) {
			throw new AdException("placement handler 不能为空");
		}
		
		Map<Integer, String> duplacementMapping = adAccessConfig.getDuPlacementMapping();
		// The DU SDK is initialized only for a non-empty mapping; null or empty just logs.
		if(null != duplacementMapping && duplacementMapping.size() > 0){
			DUNativeAd.initIfNecessary(context, duplacementMapping);
		} else {
			Logger.i(TAG, "no DU placement for empty duplacementMapping!");
		}
	}
	
	/**
	 * 用户设置图片和sdk的下载目录
	 * @param imgPath 图片下载保存路径，传null或者EMPTY_STRING表示使用默认路径
	 * @param sdkSavePath sdk的下载保存目录，传null或者EMPTY_STRING表示使用默认路径
	 */
	public static void setDownloadPath(String imgPath, String sdkSavePath){
		sImagePath = imgPath;
		sSdkPath = sdkSavePath;
	}
	
	/**
	 * 设置广告加载超时时间，默认是30s, 时间单位是毫秒 (ms)
	 * @param loadTimeout
	 */
	public static void setLoadTimeout(long loadTimeout){
		sLoadTimeout = loadTimeout;
	}
	
	/**
	 * 设置并行广告请求超时时间，默认是15s，时间单位是毫秒 (ms)
	 * @param parallelTimeout
	 */
	public static void setParallelLoadTimeout(long parallelTimeout) {
		sParallelLoadTimeout = parallelTimeout;
	}
	
	/**
	 * 设置是否需要对底层平台进行统计，默认是true
	 * @param statEnable
	 */
	public static void setStatEnable(boolean statEnable){
		sStatEnable = statEnable;
	}
	
	/**
	 * 加载图片的延迟时间，使用3部的sdk获取图片url之后，需要加载图片，这里可以设置延迟加载图片
	 * 时间，单位为毫秒 (ms)
	 * @param loadImgDelay
	 */
	public static void setLoadImgDelay(long loadImgDelay){
		sLoadImgDelay = loadImgDelay;
	}
	
	/**
	 * 自定义ad access factory, 对原来的{@link AdAccessFactory} 的一个扩展。
	 * @param factory
	 */
	public static void setCustomAdAccessFactory(CustomAdAccessFactory factory) {
		AdAccessFactory.setCustomAdAccessFactory(factory);
	}
	
	public static AdAccessConfig getAccessConfig() {
		return sAccessConfig;
	}
	
	public static long getLoadTimeout() {
		return sLoadTimeout;
	}
	
	public static long getParallelLoadTimeout() {
		return sParallelLoadTimeout;
	}
	
	public static boolean isStatEnable() {
		return sStatEnable;
	}
	
	public static boolean isDebugEnable() {
		return sDebug;
	}
	
	public static long getLoadImgDelay() {
		return sLoadImgDelay;
	}
	
	/**
	 * 每个offer平台的默认的缓存时间，数据很可能会根据平台的变化进行改动。
	 * @param offerType
	 * @return
	 */
	public static long getExpireTime(String offerType) {
		// Any positive custom value overrides the defaults; 0 or negative falls through. E.g.
		// custom 0 for "fb" returns 12*60*60*1000 = 43,200,000 ms (12 h).
		long customExpireTime = sAccessConfig.getCustomExpireTime(offerType);
		if(customExpireTime > 0){
			return customExpireTime;
		} else if(AdConstant.Offer.FB.equals(offerType)) {
			return 12 * 60 * 60 * 1000L; 
		} else if(AdConstant.Offer.DU.equals(offerType)) {
			// Debug mode shortens DU and QQ expiry to 3 min = 180,000 ms.
			if (isDebugEnable())
				return 3L * 60 * 1000;
			return 40 * 60 * 1000L;
		} else if(AdConstant.Offer.AN.equals(offerType)) {
			return 30 * 60 * 1000L;
		} else if(AdConstant.Offer.GG.equals(offerType)) {
			return 60 * 60 * 1000L;
		} else if(AdConstant.Offer.IM.equals(offerType)) {
			return 45 * 60 * 1000L;
		} else if(AdConstant.Offer.QQ.equals(offerType)) {
			if (isDebugEnable())
				return 3L * 60 * 1000;
			return 60 * 60 * 1000L;
		} else if(AdConstant.Offer.SO.equals(offerType)) {
			return 6 * 60 * 60 * 1000L;
		} else {
			// Unmatched types, including upper-case keys, get one hour = 3,600,000 ms.
			return 60 * 60 * 1000L;
		}
	}
	
	public static String getSdkDownloadTargetPath(Context context) {
		// Both a config and a non-empty path are needed to use the custom path.
		if(null != sAccessConfig && !TextUtils.isEmpty(sSdkPath)) {
			return sSdkPath;
		}
		// getDir returns the app-private "sdk" directory, creating it if it does not exist.
		return context.getDir("sdk", Context.MODE_PRIVATE).getAbsolutePath();
	}
	
	public static String getImagePath(Context context) {
		if(null != sAccessConfig && !TextUtils.isEmpty(sImagePath)) {
			return sImagePath;
		}
		// Default is a ".ad" subfolder of the cache directory from Utils.
		return new File(Utils.getLauncherExternalCacheDirectory(context), ".ad").getAbsolutePath();
	}
	
	/**
	 * on package add recieved
	 * @param context
	 * @param intent
	 */
	public static void onPackageAddRecieved(Context context, Intent intent){
		// Forwarded only to DU, which tracks installs triggered by its ads.
		DUNativeAd.onPackageAddRecieved(context, intent);
	
	}
}
