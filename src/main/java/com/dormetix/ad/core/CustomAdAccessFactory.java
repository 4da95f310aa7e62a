package com.dormetix.ad.core;

import com.dormetix.ad.core.access.NativeAdAccess;

/**
 * 自定义的offer访问的代理类的工厂
 */
public interface CustomAdAccessFactory {
	/**
	 *  initialize the NativeAdAccess with given parameters, 
	 * see {@link AdAccessFactory} for detail
	 *  
	 * @param offerType
	 * @param holaPlacementId
	 * @param providerPlacementId
	 * @return
	 * @see {@link NativeAdAccess} 
	 */
	NativeAdAccess newInstance(String offerType, String holaPlacementId, String providerPlacementId);
	
}
