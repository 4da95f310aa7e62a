/*
 * Downloads an SDK jar in the background and installs it where the Sdk subclass says. downloadSdk
 * fetches a JSON info record, checks its url, checksum and version, writes the jar to a temporary
 * file and verifies its CRC32, then the listener clears old files and moves the temp file into
 * place. sDownloadingSdk holds the keys of downloads in flight, so a repeated request for the same
 * key returns true without starting another. Sdk supplies keys, URLs and paths.
 */
package com.dormetix.ad.core.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dormetix.ad.core.AdSettings;
import com.dormetix.common.FileUtils;
import com.dormetix.common.Http;
import com.dormetix.common.Logger;
import com.dormetix.common.NetworkUtils;
import com.dormetix.common.SdCardUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class SdkDownloadUtils {

    private static final String TAG = "Hola.ad.SdkDownloadUtils";

    /**
     * Keys are added before the worker thread starts and removed by the listener's onFinish or
     * onError; the set is synchronized because caller and worker threads both touch it.
     */
    public final static Set<String> sDownloadingSdk = Collections.synchronizedSet(new HashSet<String>());

    public static interface DownloadStatusListener {

        public void onStarted();

        public void onFinish();

        public void onError(int errCode);

        public void onPackageInstalled(String packageName);
    }

    /**
     * Returns true when a download is already running or was just started, false when there is no
     * network or the Sdk declines; it says nothing about whether the download later succeeds.
     */
    public static boolean downloadSdk(final Context context, final Sdk sdk)  {
        if (sDownloadingSdk.contains(sdk.getKey(context))) {
            return true;
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            return false;
        }

        if (!sdk.needDownload(context)) {
            return false;
        }

        sDownloadingSdk.add(sdk.getKey(context));

        final File downloadingTmpFile = sdk.getDownloadingFile(context);
        final File targetFile = sdk.getTargetPath(context);
        final DownloadStatusListener listener = new DownloadStatusListener() {

            @Override
            public void onStarted() {

            }

            @Override
            public void onFinish() {
                Logger.i(TAG, "Download is successfully.");
                // Existing files in the target directory that share the key-version prefix,
                // including a previous jar, are deleted before the move.
                sdk.doClean(context);
                try {
                    if (!sdk.doRelease(context)) {
                        throw new IOException("move failed");
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Move file " + downloadingTmpFile + " to " + targetFile
                            + " failed.", e);
                    // On a failed move any partial target is removed so no incomplete jar stays at
                    // the target path.
                    FileUtils.deleteQuietly(targetFile);
                }
                sDownloadingSdk.remove(sdk.getKey(context));
            }

            @Override
            public void onError(int errCode) {
                Logger.i(TAG, "Download error with code:" + errCode);
                sDownloadingSdk.remove(sdk.getKey(context));
                FileUtils.deleteQuietly(downloadingTmpFile);
            }

            @Override
            public void onPackageInstalled(String packageName) {
            }
        };

        new Thread() {
            @Override
            public void run() {
                Http http = new Http(context);
                String result = http.get(sdk.getDownloadInfoUrl(context), null);
                Logger.d(TAG, "info result:" + result + " from url:"
                        + sdk.getDownloadInfoUrl(context));

                if (TextUtils.isEmpty(result)) {
                    // Codes separate failure stages: -1000 empty info response, -1001 rejected
                    // info, -1002 checksum mismatch, -1003 any exception while parsing or
                    // downloading.
                    listener.onError(-1000);
                    return;
                }
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    String downloadUrl = jsonObj.optString("url");
                    String checksum = jsonObj.optString("checksum");
                    // A missing version defaults to 1, the base getTargetVersion, so info without
                    // a version only matches Sdks that keep the default.
                    int version = jsonObj.optInt("version", 1);

                    // The jar is loaded as code, so it is only taken over TLS, like its info.
                    if (TextUtils.isEmpty(downloadUrl) || !downloadUrl.startsWith("https://")
                            || TextUtils.isEmpty(checksum)
                            || version != sdk.getTargetVersion()) {
                        Logger.d(TAG, "info error, downloadUrl:" + downloadUrl
                                + " checksum:" + checksum);
                        listener.onError(-1001);
                        return;
                    }

                    if (downloadingTmpFile.exists()) {
                        FileUtils.deleteQuietly(downloadingTmpFile);
                    }
                    http = new Http(context);
                    http.get(downloadUrl, null, downloadingTmpFile);

                    if (isFileMatchChecksum(downloadingTmpFile, checksum)) {
                        Logger.i(TAG, "download success");
                        listener.onFinish();
                    } else {
                        Logger.i(TAG, "download failed");
                        FileUtils.deleteQuietly(downloadingTmpFile);
                        listener.onError(-1002);
                        return;
                    }

                } catch (Exception e) {
                    Logger.e(TAG, "error:" + result, e);
                    listener.onError(-1003);
                    return;
                }
            }
        }.start();
        return true;
    }

    public static boolean isFileMatchChecksum(File file, String expectedChecksum) {
        // A null expected value skips verification; downloadSdk never passes null since it rejects
        // an empty checksum first.
        if (expectedChecksum == null) {
            return true;
        }

        Long checksum = generateFileChecksum(file);
        if (checksum == null) {
            return false;
        }

        // The expected string may be the decimal or hexadecimal form of the CRC32; for example 255
        // matches "255", "ff" or "FF".
        if (expectedChecksum.equals(checksum.toString())
                || Long.toHexString(checksum).equalsIgnoreCase(expectedChecksum)) {
            return true;
        }

        return false;
    }

    /**
     * Returns null instead of throwing when the file cannot be read, which isFileMatchChecksum
     * treats as a mismatch.
     */
    public static Long generateFileChecksum(File file) {
        try {
            return FileUtils.checksumCRC32(file);
        } catch (IOException e) {
            Logger.e(TAG, "checksumError", e);
        }

        return null;
    }

    /**
     * The base sdk
     */
    public static abstract class Sdk {

        public boolean needDownload(Context context) {
            return true;
        }

        public int getTargetVersion() {
            return 1;
        }

        /**
         * Target is the download path plus key-version.jar, creating the parent directory as a
         * side effect; key "x" with version 1 gives x-1.jar.
         */
        public File getTargetPath(final Context context) {
            File targetFile = new File(AdSettings.getSdkDownloadTargetPath(context),
                    getTargetFileNameBeforeExtend(context) + ".jar");
            File parentFile = targetFile.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            return targetFile;
        }

        public abstract String getKey(Context context);

        public abstract String getDownloadInfoUrl(Context context);

        /**
         * The temp file, named key-version-tmp, goes to the external cache when the SD card is
         * mounted, otherwise to the app cache directory.
         */
        public File getDownloadingFile(Context context) {
            if (SdCardUtils.isSdCardMounted()) {
                return new File(Utils.getLauncherExternalCacheDirectory(context),
                        getTargetFileNameBeforeExtend(context) + "-tmp");
            }
            File targetFile = new File(context.getCacheDir(),
                    getTargetFileNameBeforeExtend(context) + "-tmp");
            File parentFile = targetFile.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            return targetFile;
        }

        protected String getTargetFileNameBeforeExtend(Context context) {
            return getKey(context) + "-" + getTargetVersion();
        }

        public void doClean(final Context context) {
            File[] list = getTargetPath(context).getParentFile().listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().startsWith(getTargetFileNameBeforeExtend(context));
                }
            });
            if (list != null && list.length > 0) {
                for (File file : list) {
                    FileUtils.deleteQuietly(file);
                }
            }
        }

        /**
         * Any failure of the move is swallowed and returned as false, which onFinish turns into an
         * IOException to reach its cleanup.
         */
        public boolean doRelease(final Context context) {
            try {
                FileUtils.moveFile(getDownloadingFile(context), getTargetPath(context));
                return true;
            } catch (Exception ex) {
            }
            return false;
        }

    }
}
