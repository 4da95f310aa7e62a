/*
 * Builds the NativeAdAccess object that loads native ads for one offer type and placement.
 * getInstance first resolves the provider placement id, asking the AdSettings access config when
 * the caller passes none, and returns null if it is still empty. A custom factory stored in a
 * static field gets the first chance to supply an instance; otherwise a built-in class is picked
 * by the offer type. Because it reads AdSettings.getAccessConfig(), AdSettings.setup must have run
 * before any call here.
 */
package com.dormetix.ad.core;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.NativeAdsManager;
import com.dormetix.ad.core.access.AffNativeAd;
import com.dormetix.ad.core.access.DUNativeAd;
import com.dormetix.ad.core.access.FbNativeAd;
import com.dormetix.ad.core.access.GDTNativeAd;
import com.dormetix.ad.core.access.GGNativeAd;
import com.dormetix.ad.core.access.IMNativeAd;
import com.dormetix.ad.core.access.NativeAdAccess;
import com.dormetix.ad.core.access.SoNativeAd;

/**
 * 访问广告的代理类工厂
 * 
 *
 */
class AdAccessFactory {
	/**
	 * Shared by every call; null means only the built-in classes are used. Set through
	 * AdSettings.setCustomAdAccessFactory.
	 */
	private static CustomAdAccessFactory sCustomAdAccessFactory = null;
	/**
	 * @param context
	 * @param offerType
	 * @param holaPlacementId
	 * @param providerPlacementId
	 * @return
	 * @see NativeAdAccess
	 */
	static NativeAdAccess getInstance(Context context, String offerType, String holaPlacementId, String providerPlacementId){
		// The built access objects get the application context rather than whatever context the
		// caller passed.
		context = context.getApplicationContext();
		// An explicit provider id wins; only a null or empty one triggers the lookup, e.g.
		// getInstance(ctx, "fb", "p1", null) asks getPlacement("fb", "p1").
		if(TextUtils.isEmpty(providerPlacementId)){
			providerPlacementId = AdSettings.getAccessConfig().getPlacement(offerType, holaPlacementId);
		}
		
		// null == providerPlacementId 表示不支持对应的类型
		if(TextUtils.isEmpty(providerPlacementId)){
			// An empty mapping means this offer type is not supported for the placement, so
			// callers must handle null.
			return null;
		}
		
		NativeAdAccess access = null;
		if (null != sCustomAdAccessFactory) {
			// A null result from the custom factory falls through to the built-in classes below.
			access = sCustomAdAccessFactory.newInstance(offerType, holaPlacementId, providerPlacementId);
			if (null != access)
				return access;
		}
		
		// Only the GG branch uses this stat view id.
		String statViewId = AdSettings.getAccessConfig().getStatViewId(holaPlacementId);
		if(!TextUtils.isEmpty(providerPlacementId)){
			// Matching ignores case, so "FB" and "fb" both select FbNativeAd; an unmatched type
			// leaves access null.
			if(AdConstant.Offer.FB.equalsIgnoreCase(offerType)){
				access= new FbNativeAd(context, providerPlacementId, offerType);
			} else if(AdConstant.Offer.GG.equalsIgnoreCase(offerType)){
				access= new GGNativeAd(context, holaPlacementId, providerPlacementId, statViewId, offerType);
			} else if(AdConstant.Offer.AN.equalsIgnoreCase(offerType)){
				// AN and SO are built from the internal placement id only; the provider id just
				// has to pass the emptiness check above.
				access= new AffNativeAd(context, holaPlacementId, offerType);
			} else if(AdConstant.Offer.SO.equalsIgnoreCase(offerType)){
				access= new SoNativeAd(context, holaPlacementId, offerType);
			} else if(AdConstant.Offer.DU.equalsIgnoreCase(offerType)){
				access= new DUNativeAd(context, holaPlacementId, providerPlacementId, offerType);
			} else if(AdConstant.Offer.IM.equalsIgnoreCase(offerType)){
				access= new IMNativeAd(context, providerPlacementId, offerType);
			} else if(AdConstant.Offer.QQ.equalsIgnoreCase(offerType)){
				access= new GDTNativeAd(context, providerPlacementId, offerType);
			}
		}
		return access;
	}
	
	/**
	 * Replaces any earlier factory; passing null removes it.
	 */
	static void setCustomAdAccessFactory(CustomAdAccessFactory customAdAccessFactory) {
		sCustomAdAccessFactory = customAdAccessFactory;
	}
	
	/**
	 * <p/>
	 *     通过业务定义的holaPlacementId 获取 providerPlacementId 并返回 FB的 NativeAdsManager对象。<p/>
	 * @param holaPlacementId the Hola client internal placement id<p/>
	 * @param count the maximum size of ads <p/>
	 * @return
	 */
	public static NativeAdsManager newInstanceFbNativeAdsManager(Context context, String holaPlacementId, int count){
		// No emptiness check here, so whatever the config returns goes straight to the
		// NativeAdsManager.
		String providerPlacementId = AdSettings.getAccessConfig().getPlacement(AdConstant.Offer.FB, holaPlacementId);
		return new NativeAdsManager(context.getApplicationContext(), providerPlacementId, count);
	}
}
