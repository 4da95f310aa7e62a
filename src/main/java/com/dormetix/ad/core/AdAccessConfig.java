package com.dormetix.ad.core;

import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * 广告访问控制器
 *
 */
public interface AdAccessConfig {
	/**
	 * 根据offer类型 获取串行广告工厂类
	 * @param adType
	 * @return
	 */
	PendingAdFactory getAdSerialPendingList(String adType);
	/**
	 * 根据offer类型 获取并行广告工厂类
	 * @param adType
	 * @return
	 */
	PendingAdFactory getAdParallelPendingList(String adType);
	/**
	 * @param placement hola internal placement
	 * @param adType ad provider
	 * @return ad placement id
	 */
	String getPlacement(String adType, String placement);
	
	/**
	 * 统计组件中需要统计的ViewId
	 * @param holaPlacement
	 * @return
	 */
	String getStatViewId(String holaPlacement);
	/**
	 * 自定义offer缓存过期时间
	 * @param adType {@link AdConstant.Offer}
	 * @return return 0 to use Hola default time
	 */
	long getCustomExpireTime(String adType);
	/**
	 * DU广告的hola placement id 到DU平台的placementId映射
	 * @return
	 */
	Map<Integer, String> getDuPlacementMapping();
	/**
	 * 获取Fb广告的hola placement到Fb平台placement id的列表映射
	 * @param placement hola placement
	 * @return
	 */
	List<String> getDuFbPlacementIds(String placement);
	
	/**
	 * 获取Facebook/AdMob复合广告的优先级顺序 
	 * @param placement
	 * @return 数据值标示类型 1-Facebook 0-AdMob
	 */
	int[] getSoAdDataCandidateType(String placement);
	
	/**
	 * 从配置表中获取inmobi from pid 
	 * @return
	 */
	String getIMAdPropertyId();
	/**
	 * 从配置表中获取GDT appid
	 * @return
	 */
	String getGDTAppId();
	/**
	 * 目前Hola Launcher中常用的service主要有 
	 *  <li>com.lazyswipe</li>
	 *  <li>com.autumn.privacyace</li>
	 */
	boolean inGdtDownloadServiceProcess(Context context);
	
	/**
	 * 是否使用点击大触点
	 * @param nativeAd
	 */
	boolean useFatKeyClick(HolaNativeAd nativeAd);
	
	/**
	 * 返回用户唯一id, e.g. imei, androidId, userid from google memember system
	 * @param context
	 * @return
	 */
	String getUid(Context context);
	/**
	 * 返回用户的gaid
	 * @param context
	 * @return
	 */
	String getGaid(Context context);
	/**
	 * 返回请求项目id
	 * @param context
	 * @return
	 */
	String getPid(Context context);
	
	/**
	 * @return application context
	 */
	Application getApplication();

	

	/**
	 * AdAccessFactory never calls this before building a GG access; the only gate there is a
	 * non-empty placement id from getPlacement. An empty id from getPlacement makes the factory
	 * return null for that type.
	 */
	boolean enableAdGG(Context context);
	/**
	 * @param holaPlacement hola internal placement
	 * @return true 表示支持竖图，否则false
	 */
	boolean supportVerticalGGImage(String holaPlacement);
	/**
	 * @param context
	 * @return assets中的google sdk的assets 名称
	 */
	String getGGSdkAssetName(Context context);
	
	/**
	 * @return true: use AdBridge if availible; false: not to use AdBridge; 
	 */
	boolean enableAdIM(Context context);
	
	/**
	 * @param context
	 * @return assets中的inmobi sdk的assets 名称
	 */
	String getIMSdkAssetName(Context context);
	
	
	/**
	 * the callback for a successful native access load
	 * @param context
	 * @param holaPlacement
	 */
	void onLoadNativeAccessSuccess(Context context, String holaPlacement);
	
	/**
	 * the callback for a failed native access load
	 * @param context
	 * @param holaPlacement
	 * @param errorCode
	 * @param message 
	 */
	void onLoadNativeAccessError(Context context, String holaPlacement,  int errorCode, String message);
}
