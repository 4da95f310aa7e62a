/*
 * Loads the Google native ad implementation from a separately delivered dex. On the first call it
 * may copy the dex from assets, then uses the file at the target path or asks for a download and
 * returns null. Once the file exists it builds a class loader, loads the implementation class and
 * checks that AdActivity resolves. The class is cached, so later calls only instantiate it. Any
 * failure during setup disables the factory for the rest of the process.
 */
package com.dormetix.ad.core.access.loader;

import android.content.Context;
import android.text.TextUtils;

import com.dormetix.ad.core.AdSettings;
import com.dormetix.ad.core.utils.SdkDownloadUtils;
import com.dormetix.ad.core.utils.Utils;
import com.dormetix.ad.google.nativead.GGNativeAdAdapter;
import com.dormetix.common.IOUtils;
import com.dormetix.common.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;

public class GGNativeAdFactory {
    private final static String TAG = "Hola.ad.GGNativeAdFactory";

    /**
     * Set once setup succeeds; while it is null, each call repeats the whole setup.
     */
    private static Class<?> sAdClass = null;
    /**
     * Once false, stays false for the process lifetime; nothing sets it back to true.
     */
    private static boolean sIsEnable = true;
    private static GGNativeSdkImpl sGGNativeSdkImpl = new GGNativeSdkImpl();

    private static File getGGNativeDexFile(Context context) {
        try {
            File targetPath = sGGNativeSdkImpl.getTargetPath(context);
            // When the file is absent a download is requested, but this call still returns null; a
            // later call can pick up the file.
            if (targetPath.exists()) {
                return targetPath;
            } else {
                SdkDownloadUtils.downloadSdk(context, sGGNativeSdkImpl);
            }
        } catch (Exception e) {
            Logger.e(TAG, "gg NativeAd create error", e);
        }
        return null;
    }

    public static GGNativeAdAdapter getNativeAdInstance(Context context) {
        if (!sIsEnable) {
            return null;
        }
        if (sAdClass == null) {
            try {
                // 赋值asset里面的dex
                if (AdSettings.getAccessConfig().enableAdGG(context)
                        && !TextUtils.isEmpty(AdSettings.getAccessConfig().getGGSdkAssetName(context))) {
                    copyFromAsset(context, AdSettings.getAccessConfig().getGGSdkAssetName(context));
                }
                File dexFile = getGGNativeDexFile(context);
                if (dexFile == null || !dexFile.exists()) {
                    return null;
                }
                ClassLoader classLoader = Utils.updateSdkClassLoader(context, dexFile);
                if (classLoader == null) {
                    return null;
                }
                sAdClass = classLoader.loadClass("com.dormetix.ad.google.nativead.impl.GGNativeAdImpl");
                // Loading AdActivity checks that the SDK classes are in the dex. If it fails, the
                // factory is disabled even though sAdClass was already set.
                classLoader.loadClass("com.google.android.gms.ads.AdActivity");
            } catch (Exception e) {
                Logger.e(TAG, "error init ggnative ad factory", e);
                GGNativeAdFactory.setEnable(false);
                return null;
            }
        }
        if (sAdClass != null) {
            GGNativeAdAdapter nativeAdImpl = null;
            try {
                // A failed instance creation is logged and returns null but leaves the factory
                // enabled.
                Constructor<?> constructor = sAdClass.getConstructor();
                nativeAdImpl = (GGNativeAdAdapter) constructor.newInstance();
            } catch (Throwable e) {
                Logger.e(TAG, "ggNativeAd create error", e);
            }
            return nativeAdImpl;
        }
        return null;
    }

    private static void setEnable(boolean enable) {
        sIsEnable = enable;
    }

    private static void copyFromAsset(Context context, String dexName) {

        File targetPath = sGGNativeSdkImpl.getTargetPath(context);
        // Creates missing parent directories before writing.
        if (!targetPath.getParentFile().exists()) {
            targetPath.getParentFile().mkdirs();
        }
        if (targetPath.exists()) {
            // The old file is deleted before copying. If the copy then fails, the target is
            // missing and getGGNativeDexFile falls back to requesting a download.
            targetPath.delete();
        }
        try {
            InputStream asset = context.getAssets().open(dexName);
            IOUtils.copyInputStreamToFile(asset, targetPath);

        } catch (IOException e) {
            Logger.e(TAG, "error", e);
        }
    }
}
