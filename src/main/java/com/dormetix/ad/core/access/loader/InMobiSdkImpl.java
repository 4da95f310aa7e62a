/*
 * Describes the InMobi SDK to SdkDownloadUtils: when to download it, its key, how to clean old
 * files and where its download info is. A download is requested only when InMobi is enabled and no
 * bundled asset name is configured, since the factory copies that asset itself. The target file
 * must also be missing.
 */
package com.dormetix.ad.core.access.loader;

import android.content.Context;
import android.text.TextUtils;

import com.dormetix.ad.core.AdSettings;
import com.dormetix.ad.core.utils.SdkDownloadUtils;
import com.dormetix.common.FileUtils;

import java.io.File;

public class InMobiSdkImpl extends SdkDownloadUtils.Sdk {



	/**
	 * Static, so the throttle is shared by all instances. The start value of -1 lets the first
	 * check pass.
	 */
	private static long sLastDownloadTimestamp = -1;
	/**
	 * sdk prefix
	 */
	private static final String KEY_PREFIX = "inmobi";

	@Override
	public boolean needDownload(Context context) {
		if (AdSettings.getAccessConfig().enableAdIM(context)
				&& TextUtils.isEmpty(AdSettings.getAccessConfig().getIMSdkAssetName(context))) {
			long currentTimeStamp = System.currentTimeMillis();
			boolean ret = AdSettings.getAccessConfig().enableAdIM(context)
					&& !getTargetPath(context).exists()
					&& currentTimeStamp - sLastDownloadTimestamp > 10 * 60 * 1000L;
			if (ret) {
				// Recorded only when a download is approved, so refused checks do not push the
				// window back.
				sLastDownloadTimestamp = currentTimeStamp;
			}
			return ret;
		} else {
			return false;
		}
	}

	@Override
	public String getKey(Context context) {
		return KEY_PREFIX + "-510";
	}

	@Override
	public void doClean(Context context) {
		super.doClean(context);
		// clean old manually files
		File[] childs = getTargetPath(context).getParentFile().listFiles();
		if (childs == null) {
			return;
		}
		for (File child : childs) {
			// After the base cleanup, deletes files that begin with the prefix but not with the
			// current target file stem, which leaves the current file in place.
			if (child.exists() && child.getName().startsWith(KEY_PREFIX) &&
					!child.getName().startsWith(getTargetFileNameBeforeExtend(context))) {
				//old adsdk files so delete it
				FileUtils.deleteQuietly(child);
			}
		}
	}

	@Override
	public String getDownloadInfoUrl(Context context) {
		return "https://d.sdk-repo.example/sdk/" + getTargetFileNameBeforeExtend(context) + ".json";
	}
}
