/*
 * Holds string constants shared by the ad module: offer type keys that select access classes and
 * expiry times, a log tag prefix, a download info endpoint and host package names.
 */
package com.dormetix.ad.core;

public class AdConstant {
	

	
    /**
     * AdAccessFactory compares these ignoring case, but AdSettings.getExpireTime uses exact
     * equals.
     */
    public static class Offer {
    	public static final String FB = "fb";
    	public static final String GG = "gg";
    	public static final String AN = "an";
    	public static final String SO = "so";
    	public static final String IM = "im";
    	public static final String QQ = "qq";
    	public static final String DU = "du";
  	}
    
	public static final String TAG_PREFIX = "Hola.ad.";

	
	/**
	 * 下载信息，点击后要能够获取下载对应的信息
	 */
	public static final String SDK_DOWNLOADINFO_URL = "http://d.adhost.example";
	
	/**
	 * privacy ace包名，服务进程
	 */
	public static final String PRIVACYACE_PACKAGE_NAME = "com.autumn.privacyace";
	
	/**
	 *  锁屏的包名 
	 */
	public static final String LOCK_PACKAGE_NAME = "com.qiigame.flocker.global";
	
	
	/**
	 * 抽屉的包名
	 */
	public static final String LAZY_SWIPE_PACKAGE_NAME = "com.lazyswipe";
}
