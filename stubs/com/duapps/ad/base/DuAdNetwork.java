// Stand-in for the DU ad SDK (com.duapps.ad), an ad service not rebuilt here.
// init() reads the "native" pids of its JSON config; onPackageAddReceived() records the package.
package com.duapps.ad.base;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DuAdNetwork {
    private static final Set<Integer> PIDS = new HashSet<>();
    /** Packages the app reported as installed, in order. */
    public static final List<String> ADDED_PACKAGES = new ArrayList<>();

    public static synchronized void init(Context context, String config) {
        try {
            JSONArray array = new JSONObject(config).getJSONArray("native");
            for (int i = 0; i < array.length(); i++) {
                PIDS.add(Integer.parseInt(array.getJSONObject(i).getString("pid")));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad DU config: " + config, e);
        }
    }

    public static synchronized boolean isConfigured(int pid) {
        return PIDS.contains(pid);
    }

    public static synchronized void onPackageAddReceived(Context context, Intent intent) {
        if (intent != null && intent.getData() != null) {
            ADDED_PACKAGES.add(intent.getData().getSchemeSpecificPart());
        }
    }
}
