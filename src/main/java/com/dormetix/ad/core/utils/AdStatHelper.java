/*
 * Turns ad lifecycle points into named stat events: each public stat method picks an event name
 * plus type and probability strings, getStatMapItem builds a map of view id, probability, type and
 * offer id, and doLogEvent receives it and posts a runnable to a single background HandlerThread
 * started when the class loads. Nothing is built when AdSettings disables stats, and events
 * without an offer id are dropped.
 */
package com.dormetix.ad.core.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.dormetix.ad.core.AdSettings;
import com.dormetix.common.Logger;

import java.util.HashMap;

public class AdStatHelper {
	
	private static final String TAG = "Hola.ad.AdStatHelper";

	private static HandlerThread sHandlerThread = new HandlerThread("AdStat");
	private static final Handler WORKER_HANDLER;
	
	static {
		sHandlerThread.start();
		WORKER_HANDLER = new Handler(sHandlerThread.getLooper());
	}
	
	public static boolean isStatEnable() {
		return AdSettings.isStatEnable();
	}
	
	public static void statShown(String viewId, String offerId) {
		statLog("A0", viewId, offerId);
	}

	public static void statClick(String viewId, String offerId, CharSequence title, CharSequence iconUrl) {
		statLog("A3", viewId, offerId, "-1", "-1", title, iconUrl);
	}

	public static void statRequest(String viewId, String offerId) {
		statLog("A9", viewId, offerId, "1", "1");
	}

	public static void statError(String viewId, String offerId, int errorCode) {
		statLog("AA", viewId, offerId, "1", errorCode+"");
	}
	
	private static void statLog(String name, String vid, String oid) {
		statLog(name, vid, oid, "-1", "-1");
	}
	
    @SuppressWarnings("unchecked")
    private static void statLog(String name, String vid, String oid, String type, String probability) {
    	if (!isStatEnable()) {
            return;
        }
	    HashMap<String, String> item = getStatMapItem(vid, oid, type, probability);
	    Logger.d(TAG, "stat for " + name);
	    if (item != null) {
	        doLogEvent(name, item);
	    }
    }
    
    @SuppressWarnings("unchecked")
	private static void statLog(String name, String vid, String oid, String type, String probability,
    		CharSequence title, CharSequence iconUrl) {
    	if (!isStatEnable()) {
            return;
        }
	    HashMap<String, String> item = getStatMapItem(vid, oid, type, probability);
	    if (item != null) {
	        // Click events also carry the encoded icon URL under C and the encoded title under W,
	        // with empty strings for missing values.
	        item.put("C", TextUtils.isEmpty(iconUrl) ? "" : Utils.encode(iconUrl.toString()));
	        item.put("W", TextUtils.isEmpty(title) ? "" : Utils.encode(title.toString()));
	    }
	    Logger.d(TAG, "stat for " + name + " values:" + item);
	    if (item != null) {
	        doLogEvent(name, item);
	    }
    }
    
    private static HashMap<String, String> getStatMapItem(String vid, String oid, String type, String probability) {
	    // An empty offer id yields null, which both callers treat as nothing to log.
	    if (TextUtils.isEmpty(oid)) {
	        return null;
	    }
	    HashMap<String, String> item = new HashMap<String, String>();
	    item.put("V", TextUtils.isEmpty(vid) ? "" : vid);
	    item.put("P", probability);
	    item.put("T", type);
	    item.put("I", oid);
	    Logger.d(TAG, item.toString());
	    
	    return item;
    }

    /**
     * Empty event names and empty item lists are ignored before anything is queued.
     */
    private static void doLogEvent(String id, HashMap<String, String>... items) {
        if (TextUtils.isEmpty(id)) {
            return;
        }

        if (items == null || items.length == 0) {
            return;
        }
        
        Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
			}
		};
		WORKER_HANDLER.post(runnable);
    }
}
