/*
 * Turns a separately delivered dex file into InMobi adapter objects, built by reflection.
 * getNativeAdInstance first checks the enable conditions. initClass then copies the configured
 * bundled asset to the target path, or starts a download when no file is there, and loads the two
 * implementation classes into static fields. The first successful call creates an SDK adapter,
 * posts its global init to the main thread and returns null. Native ad instances come only on
 * calls made after that init has stored mSdkAdapter. An exception during class setup clears
 * sIsEnable, which turns the factory off for the rest of the process.
 */
package com.dormetix.ad.core.access.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dormetix.ad.core.AdSettings;
import com.dormetix.ad.core.utils.SdkDownloadUtils;
import com.dormetix.ad.core.utils.Utils;
import com.dormetix.ad.inmobi.nativead.InMobiNativeAdapter;
import com.dormetix.ad.inmobi.nativead.InMobiSdkAdapter;
import com.dormetix.common.IOUtils;
import com.dormetix.common.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class InMobiSdkFactory {
	private static final String TAG = "Hola.ad.InMobiSdkFactory";
	private static Class<?> sAdClass = null;
	private static Class<?> sInmobiSdkClass = null;
	private static boolean sIsEnable = true;

	private static Handler sHandler = new Handler(Looper.getMainLooper());
	private static InMobiSdkImpl sIMNativeSdkImpl = new InMobiSdkImpl();

	/**
	 * Returns the target file only if it is already on disk. Otherwise it starts a download and
	 * returns null, so initClass fails for this call and succeeds on a later one once the file
	 * exists.
	 */
	private static File getIMNativeDexFile(Context context) {
		try {
			File target = sIMNativeSdkImpl.getTargetPath(context);
			if (target.exists()) {
				return target;
			} else {
				SdkDownloadUtils.downloadSdk(context,sIMNativeSdkImpl);
			}
		} catch (Exception e) {

			Logger.e(TAG, "inmobi NativeAd create error", e);
		}

		return null;
	}

	public static InMobiSdkAdapter mSdkAdapter = null;

	public static InMobiNativeAdapter getNativeAdInstance(final Context context) {
		if (!isEnable(context)) {
			return null;
		}
		if (!initClass(context)) {
			return null;
		}
		if (mSdkAdapter == null) {
			final InMobiSdkAdapter sdkAdapter = getSdkInstance(context);
			if (sdkAdapter == null) {
				return null;
			} else {
				// mSdkAdapter is assigned only after initGlobal succeeds on the main thread. Each
				// call made before that assignment creates another adapter and posts another init.
				sHandler.post(new Runnable(){
					@Override
					public void run() {
						try{
							InMobiSdkAdapter.LogLevel level = AdSettings.isDebugEnable() ? InMobiSdkAdapter.LogLevel.DEBUG : InMobiSdkAdapter.LogLevel.ERROR;
							sdkAdapter.initGlobal(context, level, AdSettings.getAccessConfig().getIMAdPropertyId());
							mSdkAdapter = sdkAdapter;
						} catch (Exception e) {
							Logger.e(TAG, "inmobi NativeAd create error", e);
						}
					}
				});				
				// This call returns null even though the SDK adapter was created.
				return null;
			}
		}
		if (sAdClass != null) {
			try {
				return (InMobiNativeAdapter) sAdClass.getConstructor().newInstance();
			} catch (Throwable e) {
				Logger.e(TAG, "inmobi NativeAd create error", e);
			}
		}
		return null;
	}
	private static InMobiSdkAdapter getSdkInstance(Context context) {
		if (!isEnable(context)) {
			return null;
		}
		if (!initClass(context)) {
			return null;
		}
		if (sInmobiSdkClass != null) {
			try {
				return (InMobiSdkAdapter) sInmobiSdkClass.getConstructor().newInstance();
			} catch (Throwable e) {
				Logger.e(TAG, "inmobi NativeAd create error", e);
			}
		}
		return null;
	}

	private static boolean initClass(Context context) {
		// Both classes must be loaded before the setup is skipped.
		if (sAdClass == null || sInmobiSdkClass == null) {
			try {
				// When an asset name is configured, the asset is copied over the target file on
				// every setup attempt. A bundled asset therefore replaces any downloaded file.
				if (AdSettings.getAccessConfig().enableAdIM(context)
						&& !TextUtils.isEmpty(AdSettings.getAccessConfig().getIMSdkAssetName(context))) {
					copyFromAsset(context, AdSettings.getAccessConfig().getIMSdkAssetName(context));
				}
				File dexFile = getIMNativeDexFile(context);
				if (dexFile == null || !dexFile.exists()) {
					return false;
				}
				ClassLoader classLoader = Utils.updateSdkClassLoader(context, dexFile);
				// A null class loader returns false without clearing the enable flag, so a later
				// call tries again.
				if (classLoader != null) {
					sAdClass = classLoader.loadClass("com.dormetix.ad.inmobi.nativead.impl.InMobiNativeAdapterImpl");
					sInmobiSdkClass = classLoader.loadClass("com.dormetix.ad.inmobi.nativead.impl.InMobiSdkAdapterImpl");
					return true;
				}
			} catch (Exception e) {
				Logger.e(TAG, "error init inmobi native ad factory", e);
				// Disables the factory permanently. isEnable is checked first, so later calls
				// return null at once.
				setEnable(false);
			}
			return false;
		} else {
			return true;
		}
	}

	private static void setEnable(boolean enable) {
		sIsEnable = enable;
	}

	private static boolean isEnable(Context context) {
		// All four conditions must hold: not disabled after an error, platform support, InMobi
		// enabled in the config, and a non-empty property id.
		return sIsEnable && supportSdk() && AdSettings.getAccessConfig().enableAdIM(context)
				&& !TextUtils.isEmpty(AdSettings.getAccessConfig().getIMAdPropertyId());
	}

	private static boolean supportSdk() {
		return Utils.isIceCreamSandwich();
	}


	private static void copyFromAsset(Context context, final String assetFileName) {
		File output = sIMNativeSdkImpl.getTargetPath(context);
		if (!output.getParentFile().exists()) {
			output.getParentFile().mkdirs();
		}
		// The old file is removed so the asset copy fully replaces it.
		if (output.exists()) {
			output.delete();
		}
		InputStream is = null;
		try {
			is = context.getAssets().open(assetFileName);
			IOUtils.copyInputStreamToFile(is, output);
		} catch (IOException e) {
			Logger.e(TAG, "error", e);
		}
	}
}
