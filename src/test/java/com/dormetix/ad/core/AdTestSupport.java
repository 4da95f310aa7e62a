/*
 * Plays the host app for the ad library in tests: it implements AdAccessConfig from mutable public
 * fields that each test shapes before loading, registers itself through AdSettings.setup, and
 * records access errors. Static helpers prepare the Robolectric environment (class loader,
 * assets), build proxy accesses whose loadAd outcome a test picks, and drive the main looper until
 * an Events listener sees a load or an error. The static LISTENERS, EXPIRED and DESTROYED
 * collections are shared by every proxy and every test in the JVM.
 */
package com.dormetix.ad.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;


import com.dormetix.ad.core.access.NativeAdAccess;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The app's side in tests: an AdAccessConfig, a recording listener, and waiting on the looper. */
public class AdTestSupport implements AdAccessConfig {
    /**
     * Maps a placement to the ad types tried one after another; getAdSerialPendingList copies the
     * list on each call.
     */
    public final Map<String, List<String>> serial = new HashMap<>();
    /**
     * Maps a placement to fixed items; a placement with no entry makes getAdParallelPendingList
     * return null.
     */
    public final Map<String, List<PendingAdFactory.FixedPlacementItem>> parallel = new HashMap<>();
    /** provider placement ids by "type:holaPlacement" */
    public final Map<String, String> placements = new HashMap<>();
    public final Map<Integer, String> duMapping = new HashMap<>();
    /**
     * Per-type expiry returned by getCustomExpireTime; a type absent here yields 0.
     */
    public final Map<String, Long> customExpire = new HashMap<>();
    public List<String> duFbIds;
    public int[] soTypes;
    /**
     * Unset strings stay null; pid starts as "pid-1", which AffSoNativeAdTest expects in the ad
     * request and the filled-in URLs.
     */
    public String gdtAppId, imPropertyId, ggAsset, imAsset, gaid, pid = "pid-1";
    /**
     * Both bridges are enabled by default, while fatKey and verticalGG start false.
     */
    public boolean fatKey, verticalGG, enableGG = true, enableIM = true;
    /**
     * Filled by onLoadNativeAccessError with entries of the form "placement:errorCode".
     */
    public final List<String> accessErrors = new ArrayList<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static AdTestSupport setup(boolean debug) {
        AdTestSupport config = new AdTestSupport();
        config.duMapping.put(11, "fb-du-11");
        AdSettings.setup(app(), debug, config);
        return config;
    }

    /**
     * Replaces the placement's type list with a mutable copy of types and returns this for
     * chaining.
     */
    public AdTestSupport serial(String placement, String... types) {
        serial.put(placement, new ArrayList<>(Arrays.asList(types)));
        return this;
    }

    /**
     * Stores the provider id under "type:placement", the key getPlacement reads; e.g. place("gg",
     * "p", "unit-1") makes getPlacement("gg", "p") return "unit-1".
     */
    public AdTestSupport place(String type, String placement, String providerId) {
        placements.put(type + ":" + placement, providerId);
        return this;
    }

    /** Does what Android does and Robolectric leaves out: the app's LoadedApk keeps its class loader. */
    public static void hostClassLoader() throws Exception {
        // Reaches the base context's mPackageInfo and overwrites its mClassLoader with the test
        // class loader; both names must match the framework's declared fields or getDeclaredField
        // throws.
        Object loadedApk = field(app().getBaseContext(), "mPackageInfo").get(app().getBaseContext());
        field(loadedApk, "mClassLoader").set(loadedApk, AdTestSupport.class.getClassLoader());
    }

    /**
     * Finds only fields declared on the object's own class, not inherited ones, and opens them to
     * reflection.
     */
    private static java.lang.reflect.Field field(Object object, String name) throws Exception {
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Makes assets/name readable through the app's AssetManager. */
    public static void addAsset(String name, byte[] content) throws Exception {
        // Writes a one-entry zip holding assets/name to a temp file; try-with-resources closes it
        // before the path is added, so the entry is complete when the AssetManager reads it.
        java.io.File zip = java.io.File.createTempFile("assets", ".zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("assets/" + name));
            out.write(content);
        }
        app().getAssets().addAssetPath(zip.getAbsolutePath());
    }

    /** The CRC32 of the bytes, in decimal or hex. */
    public static String crc32(byte[] content, boolean hex) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(content);
        // getValue is an unsigned 32-bit value held in a long, so both forms are non-negative, and
        // the hex form has no leading zeros.
        return hex ? Long.toHexString(crc.getValue()) : Long.toString(crc.getValue());
    }

    /** The listeners set on custom accesses, those that a test made expired, and those destroyed. */
    public static final Map<NativeAdAccess, NativeAdAccess.NativeAdAccessListener> LISTENERS = new HashMap<>();
    /**
     * Nothing in this class clears these sets or LISTENERS, so entries accumulate across tests in
     * the same JVM.
     */
    public static final Set<NativeAdAccess> EXPIRED = new HashSet<>(), DESTROYED = new HashSet<>();

    /** A custom access of the type: loadAd answers onAdLoaded (true), onError (false) or nothing (null). */
    public static NativeAdAccess access(String type, Boolean result) {
        // Each call builds a new dynamic proxy whose handler answers by method name alone, so
        // overloads sharing a name get the same answer.
        return (NativeAdAccess) Proxy.newProxyInstance(NativeAdAccess.class.getClassLoader(),
                new Class<?>[] {NativeAdAccess.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "setAdListener":
                            // setAdListener must come before a loadAd with a non-null result,
                            // because loadAd looks the listener up here.
                            LISTENERS.put((NativeAdAccess) proxy, (NativeAdAccess.NativeAdAccessListener) args[0]);
                            return null;
                        case "loadAd":
                            // true answers onAdLoaded, false answers onError with code -1 and
                            // "<type> failed", and null leaves the load pending; both answers
                            // happen synchronously inside loadAd.
                            if (result != null && result) {
                                LISTENERS.get(proxy).onAdLoaded((NativeAdAccess) proxy);
                            } else if (result != null) {
                                LISTENERS.get(proxy).onError((NativeAdAccess) proxy, -1, type + " failed");
                            }
                            return null;
                        case "destroy":
                            DESTROYED.add((NativeAdAccess) proxy);
                            return null;
                        case "isExpired":
                            // A test makes a proxy expired by adding it to EXPIRED.
                            return EXPIRED.contains(proxy);
                        case "getRate":
                            return 0f;
                        // Identity hashCode and equals keep the proxy usable as a map or set key;
                        // without these cases the default branch would answer them with the wrong
                        // kind of value.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            Class<?> returns = method.getReturnType();
                            // Any other method answers true if it returns boolean, null if void,
                            // and otherwise the type string, e.g. a text getter on access("an",
                            // true) gives "an"; only return types a String can be cast to may
                            // reach this branch.
                            return returns == boolean.class ? Boolean.TRUE : returns == void.class ? null : type;
                    }
                });
    }

    /** Runs the main looper, 10 ms of its clock at a time, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The 10-second deadline is wall-clock while each pass advances the looper's clock by 10
        // ms; the condition is checked after each advance, and sleeping between passes lets
        // background threads progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Records the listener's calls as "loaded", "error:msg", "clicked", "data". */
    public static class Events implements HolaNativeAd.NativeAdListener {
        public final List<String> list = new ArrayList<>();

        @Override
        public void onAdDataLoadedBeforeImageProcessed(HolaNativeAd ad) {
            list.add("data");
        }

        @Override
        public void onAdLoaded(HolaNativeAd ad) {
            list.add("loaded");
        }

        @Override
        public void onError(HolaNativeAd ad, String error) {
            list.add("error:" + error);
        }

        @Override
        public void onAdClicked(HolaNativeAd ad) {
            list.add("clicked");
        }

        public boolean done() {
            // True once "loaded" or any entry starting with "error" is recorded; "data" and
            // "clicked" alone never end a wait.
            return list.contains("loaded") || list.stream().anyMatch(e -> e.startsWith("error"));
        }
    }

    /** Loads a HolaNativeAd of the placement and waits for its outcome. */
    public static HolaNativeAd load(String placement, Events events) {
        HolaNativeAd ad = new HolaNativeAd(app(), placement);
        ad.setAdListener(events);
        ad.loadAd();
        // Throws AssertionError after about 10 seconds if the ad neither loads nor fails.
        waitFor(events::done);
        return ad;
    }

    @Override
    public PendingAdFactory getAdSerialPendingList(String placement) {
        List<String> types = serial.get(placement);
        // Each call builds a new factory from a copy of the list; an unset placement gives null.
        return types == null ? null : new PendingAdFactory.UniqueTypePendingAdFactory(placement, new ArrayList<>(types));
    }

    @Override
    public PendingAdFactory getAdParallelPendingList(String placement) {
        List<PendingAdFactory.FixedPlacementItem> items = parallel.get(placement);
        return items == null ? null : new PendingAdFactory.FixedPendingAdFactory(placement, new ArrayList<>(items));
    }

    @Override
    public String getPlacement(String adType, String placement) {
        return placements.get(adType + ":" + placement);
    }

    @Override
    public String getStatViewId(String holaPlacement) {
        // Derived from the placement, e.g. "p" gives "view-p".
        return "view-" + holaPlacement;
    }

    @Override
    public long getCustomExpireTime(String adType) {
        return customExpire.getOrDefault(adType, 0L);
    }

    @Override
    public Map<Integer, String> getDuPlacementMapping() {
        return duMapping;
    }

    @Override
    public List<String> getDuFbPlacementIds(String placement) {
        // Null unless a test sets duFbIds.
        return duFbIds;
    }

    @Override
    public int[] getSoAdDataCandidateType(String placement) {
        // Null unless a test sets soTypes; AffSoNativeAdTest sets {1, 3}.
        return soTypes;
    }

    @Override
    public String getIMAdPropertyId() {
        return imPropertyId;
    }

    @Override
    public String getGDTAppId() {
        return gdtAppId;
    }

    @Override
    public boolean inGdtDownloadServiceProcess(Context context) {
        // Always false, so the config never reports running in that process.
        return false;
    }

    @Override
    public boolean useFatKeyClick(HolaNativeAd nativeAd) {
        return fatKey;
    }

    @Override
    public String getUid(Context context) {
        return "uid-1";
    }

    @Override
    public String getGaid(Context context) {
        return gaid;
    }

    @Override
    public String getPid(Context context) {
        return pid;
    }

    @Override
    public Application getApplication() {
        return app();
    }

    @Override
    public boolean enableAdGG(Context context) {
        return enableGG;
    }

    @Override
    public boolean supportVerticalGGImage(String holaPlacement) {
        return verticalGG;
    }

    @Override
    public String getGGSdkAssetName(Context context) {
        return ggAsset;
    }

    @Override
    public boolean enableAdIM(Context context) {
        return enableIM;
    }

    @Override
    public String getIMSdkAssetName(Context context) {
        return imAsset;
    }

    @Override
    public void onLoadNativeAccessSuccess(Context context, String holaPlacement) {
    }

    @Override
    public void onLoadNativeAccessError(Context context, String holaPlacement, int errorCode, String message) {
        // Errors are recorded as "placement:code" while success is ignored.
        accessErrors.add(holaPlacement + ":" + errorCode);
    }
}
