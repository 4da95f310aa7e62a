/*
 * Describes the Google native ad dex to SdkDownloadUtils. It decides whether a download is needed,
 * builds the key from the app's Play Services version meta-data, cleans up files from other keys
 * and gives the info URL. Download checks are throttled to one every ten minutes per process.
 */
package com.dormetix.ad.core.access.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.dormetix.ad.core.AdSettings;
import com.dormetix.ad.core.utils.SdkDownloadUtils;
import com.dormetix.common.FileUtils;
import com.dormetix.common.Logger;

import java.io.File;

public class GGNativeSdkImpl extends SdkDownloadUtils.Sdk {
    /**
     * -1 lets the first check pass the ten-minute throttle.
     */
    private static long sLastDownloadTimestamp = -1;

    @Override
    public boolean needDownload(Context c) {
        // When the dex comes from assets, no download is requested.
        if (AdSettings.getAccessConfig().enableAdGG(c) && !TextUtils.isEmpty(AdSettings.getAccessConfig().getGGSdkAssetName(c))) {
            return false;
        }
        long curTime = System.currentTimeMillis();
        // Example: if the last accepted check was at time t, a check at t+5 min gives false and
        // one at t+11 min gives true. The timestamp only moves when the answer is true.
        boolean needDownload = AdSettings.getAccessConfig().enableAdGG(c)
                && !getTargetPath(c).exists()
                && (curTime - sLastDownloadTimestamp) > 10 * 60 * 1000;

        if (needDownload) {
            sLastDownloadTimestamp = curTime;
        }
        return needDownload;
    }


    @Override
    public String getKey(Context c) {
        initGmsVersion(c);
        // With the default version this gives "ggna7571000".
        return KEY_PREFIX + sGmsVersion;
    }

    @Override
    public void doClean(Context c) {
        super.doClean(c);
        File parentFile = getTargetPath(c).getParentFile();
        File[] listFiles = parentFile.listFiles();
        if (listFiles == null) {
            return;
        }
        for (File file : listFiles) {
            if (file.exists()) {
                // Deletes files that carry the prefix but not the current target name, i.e. those
                // left from other keys.
                if (file.getName().startsWith(KEY_PREFIX) && !file.getName().startsWith(getTargetFileNameBeforeExtend(c))) {
                    FileUtils.deleteQuietly(file);
                }
            }
        }
    }

    @Override
    public String getDownloadInfoUrl(Context c) {
        // The info file name follows the current target name, so it changes with the Play Services
        // version.
        return "https://d.adserver.example/sdk/" + getTargetFileNameBeforeExtend(c) + ".json";
    }

    private static final String KEY_PREFIX = "ggna";
    private static int sGmsVersion = -1;

    private void initGmsVersion(Context c) {
        // Resolved once per process and then reused.
        if (sGmsVersion < 0) {
            sGmsVersion = 7571000;//default 7571000
            try {
                ApplicationInfo applicationInfo = c.getPackageManager().getApplicationInfo(c.getPackageName(),
                        PackageManager.GET_META_DATA);
                Bundle metaData = applicationInfo.metaData;
                // If the key is absent, Bundle.getInt gives 0. If metaData is null, the exception
                // is caught and the default remains.
                sGmsVersion = metaData.getInt("com.google.android.gms.version");
            } catch (Exception e) {
                Logger.e("Launcher.GGNativeSdkImpl", "getVersionNumError:", e);
            }
        }
    }


}
