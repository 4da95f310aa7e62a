/*
 * Static helpers for an ad SDK: device and locale queries, bitmap decoding and recycling, intent
 * launching, URL macro filling, and a reflection path that replaces the application's class
 * loader. updateSdkClassLoader reads the loader stored in mClassLoader of the application base
 * context's mPackageInfo object, builds a DexClassLoader over a dex file with that loader as
 * parent, and writes the new loader back into the same field. getFormatUrl gathers device ids
 * through getDeviceId, getAndroidId and the access config, then passes each through encode before
 * substituting it. The only mutable shared state is the cached sDisplay.
 */
package com.dormetix.ad.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.dormetix.ad.core.AdSettings;
import com.dormetix.common.Logger;
import com.dormetix.common.MD5Utils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;

public class Utils {

    private static final String TAG = "Hola.ad.Utils";

    /**
     * Locale.toString joins language and country with an underscore, for example "en_US".
     */
    public static String getLocale(Context context) {
        return context.getResources().getConfiguration().locale.toString();
    }

    /**
     * On API 19 and later a hidden Environment method is called by reflection, and "cache" is
     * placed under the first app data directory it returns. Any failure falls back to a hand-built
     * path, including a missing method or an empty array, which gives
     * ArrayIndexOutOfBoundsException. Older versions use a public directory named after the
     * package and create it; the result of mkdirs is not checked.
     */
    public static File getLauncherExternalCacheDirectory(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Method method = Environment.class.getMethod("buildExternalStorageAppDataDirs", String.class);
                File[] dirs = (File[]) method.invoke(Environment.class, context.getPackageName());
                return new File(dirs[0], "cache");
            } catch (Exception e) {
                return new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + context.getPackageName() + "/cache");

            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(context.getPackageName());
            if (!dir.exists())
                dir.mkdirs();
            return dir;
        }
    }

    /**
     * 动态更新SDK的ClassLoader
     * 
     * @param context
     * @param dexPath
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    public static ClassLoader updateSdkClassLoader(Context context, File dexPath) throws NoSuchFieldException, IllegalAccessException {
        ClassLoader classLoader = null;
        // Locking on Utils.class keeps the read, create and write-back steps of concurrent callers
        // from interleaving.
        synchronized (Utils.class) {

            // The optimized dex output goes into the dex file's own directory, and no native
            // library path is set. The new loader delegates to the previous application loader.
            classLoader = new DexClassLoader(dexPath.getAbsolutePath(), dexPath.getParentFile().getAbsolutePath(), null, getSdkClassLoader(context));
            if (classLoader != null) {
                setSdkClassLoader(context, classLoader);
            }
        }

        return classLoader;
    }

    /**
     * Reflection reads two non-public fields. A missing field raises NoSuchFieldException to the
     * caller, because getDeclaredField rethrows it.
     */
    private static ClassLoader getSdkClassLoader(Context context) throws NoSuchFieldException, IllegalAccessException {

        Context baseContext = AdSettings.getAccessConfig().getApplication().getBaseContext();
        Object packageInfo = getField(baseContext, "mPackageInfo");
        return (ClassLoader) getField(packageInfo, "mClassLoader");
    }

    private static void setSdkClassLoader(Context context, ClassLoader loader) throws NoSuchFieldException, IllegalAccessException {

        Context baseContext = AdSettings.getAccessConfig().getApplication().getBaseContext();
        Object packageInfo = getField(baseContext, "mPackageInfo");
        setField(packageInfo, "mClassLoader", loader);
    }

    /**
     * The lookup uses obj.getClass(), so only fields declared on that exact runtime class are
     * found, not inherited ones.
     */
    private static Object getField(Object obj, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        return invokeField(obj, getDeclaredField(obj.getClass(), fieldName));
    }

    private static void setField(Object obj, String fieldName, Object value) throws NoSuchFieldException, IllegalAccessException {
        invokeField(obj, getDeclaredField(obj.getClass(), fieldName), value);
    }

    /**
     * Accessibility is switched on only for the read and then put back. IllegalArgumentException,
     * IllegalAccessException or any other throwable is logged, and null is returned.
     */
    public static Object invokeField(Object object, Field field) {
        Object rc = null;
        try {
            boolean acc = field.isAccessible();
            if (!acc) {
                field.setAccessible(true);
            }
            rc = field.get(object);
            if (!acc) {
                field.setAccessible(false);
            }
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "exception", e);
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "exception", e);
        } catch (Throwable e) {
            Logger.e(TAG, "exception", e);
        }
        return rc;
    }

    /**
     * The return value is always null, because rc is never assigned. Failures are logged, not
     * thrown.
     */
    public static Object invokeField(Object object, Field field, Object value) {
        Object rc = null;
        try {
            boolean acc = field.isAccessible();
            if (!acc) {
                field.setAccessible(true);
            }
            field.set(object, value);
            if (!acc) {
                field.setAccessible(false);
            }
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "exception", e);
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "exception", e);
        } catch (Throwable e) {
            Logger.e(TAG, "exception", e);
        }
        return rc;
    }

    /**
     * Errors other than NoSuchFieldException, such as SecurityException, are logged and null is
     * returned. invokeField then fails on the null field, logs it and returns null.
     */
    private static Field getDeclaredField(Class<?> cls, String fieldName) throws NoSuchFieldException {
        Field f = null;
        try {

            f = cls.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            Logger.e(TAG, "exception", e);
            throw e;
        } catch (Throwable e) {
            Logger.e(TAG, "exception", e);
        }
        return f;
    }

    /**
     * A bitmap counts as valid only when it is non-null and not yet recycled.
     */
    public static boolean isValidBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        return true;
    }

    /**
     * recycle bitmap
     * 
     * @param bitmap
     */
    public static void recycleBitmap(Bitmap bitmap) {
        // A null or already recycled bitmap is left untouched, so repeated calls do nothing.
        if (isValidBitmap(bitmap)) {
            bitmap.recycle();
        }
    }

    /**
     * 解码图片 <br>
     * 
     * 该方法是默认解码方式，即TARGET_DENSITY等于DEFAULT_DENSITY
     * 
     * @param filePath
     * @param isLowQuality
     * @return
     */
    public static Bitmap decodeFile(String filePath, boolean isLowQuality) {
        // Both densities are DENSITY_DEFAULT (160), so the image is decoded at its pixel size
        // without scaling.
        return decodeFile(filePath, isLowQuality, DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * 解码图片，文件不存在或解码失败时返回null
     * 
     * @param filePath
     * @param isLowQuality
     * @param defaultDensity
     * @return
     */
    private static Bitmap decodeFile(String filePath, boolean isLowQuality, int defaultDensity) {

        // Null is returned for a null path, a missing file, a file BitmapFactory cannot decode, or
        // any throwable such as OutOfMemoryError.
        Bitmap bmp = null;
        try {
            if (filePath == null || !new File(filePath).exists()) {
                return bmp;
            }
            BitmapFactory.Options op = new BitmapFactory.Options();
            if (isLowQuality) {
                op = getLowQualityOptions(op);
            }
            // The scale is inTargetDensity / inDensity. A defaultDensity of 320 would halve each
            // dimension (160/320), and 160 leaves it unchanged.
            op.inDensity = defaultDensity;
            op.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
            bmp = BitmapFactory.decodeFile(filePath, op);
        } catch (Throwable e) {
            bmp = null;
        }
        return bmp;
    }

    /**
     * RGB_565 stores 2 bytes per pixel with no alpha, instead of 4 for ARGB_8888, so a 100x100
     * image takes 20000 bytes. The purgeable and input-shareable flags are ignored from API 21 on.
     */
    private static BitmapFactory.Options getLowQualityOptions(BitmapFactory.Options op) {
        if (op == null) {
            op = new BitmapFactory.Options();
        }

        op.inPurgeable = true;
        op.inPreferredConfig = Bitmap.Config.RGB_565;
        op.inDither = false;
        op.inInputShareable = true;

        return op;
    }

    public static void launchBrowserIntent(Context context, String link) {
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.addCategory(Intent.CATEGORY_DEFAULT);
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        browserIntent.setData(Uri.parse(link));

        // This is the value of Browser.EXTRA_APPLICATION_ID. It lets the browser reuse a window
        // tagged with this package name.
        browserIntent.putExtra("com.android.browser.application_id", context.getPackageName());

        launchIntent(context, browserIntent);
    }

    public static void launchIntent(Context context, Intent intent) {

        // An Activity can start the intent in its own task, and any exception there propagates to
        // the caller.
        if (context instanceof Activity) {
            Logger.d(TAG, "context instanceof Launcher " + "startActivitySafely intent " + intent + " action " + intent.getAction());
            ((Activity) context).startActivity(intent);
        } else {
            // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity. In this
            // branch any failure, such as no matching activity, is silently ignored.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Throwable e) {
            }
        }

    }

    /**
     * Null becomes an empty string. URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c".
     */
    public static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value == null ? "" : value;
        }
    }

    /**
     * 替换url中的宏参数，gaid通过SDK的AccessConfig获取
     * 
     * @param context
     * @param url
     * @param placement
     * @return
     */
    public static String getFormatUrl(Context context, String url, String placement) {
        // Null or empty URLs are returned unchanged, with no device ids looked up.
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        String imei = getDeviceId(context);
        String androidId = getAndroidId(context);
        String gaid = AdSettings.getAccessConfig().getGaid(context);

        // The brackets are escaped because replaceAll takes a regex. The encoded values contain no
        // "$" or "\", so they are inserted literally.
        url = url.replaceAll("\\[androidid\\]", encode(androidId));
        url = url.replaceAll("\\[imei\\]", encode(imei));
        url = url.replaceAll("\\[gaid\\]", encode(gaid));

        // Each id is hashed with MD5Utils.digest and then URL-encoded before substitution.
        url = url.replaceAll("\\[androidid_md5\\]", encode(MD5Utils.digest(androidId)));
        url = url.replaceAll("\\[imei_md5\\]", encode(MD5Utils.digest(imei)));
        url = url.replaceAll("\\[gaid_md5\\]", encode(MD5Utils.digest(gaid)));
        // The value is a digest of the current time in milliseconds, so macros filled within the
        // same millisecond get the same value.
        url = url.replaceAll("\\[random_uuid\\]", encode(MD5Utils.digest(System.currentTimeMillis() + "")));

        url = url.replaceAll("\\[app\\]", encode(AdSettings.getAccessConfig().getPid(context)));
        // placement is inserted as given, with no URL encoding.
        url = url.replaceAll("\\[placement\\]", placement);

        return url;
    }

    /**
     * Any throwable, such as a SecurityException when permission is missing, yields "".
     * getDeviceId itself can return null, and encode turns that into "".
     */
    public static String getDeviceId(Context context) {
        try {
            final TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return teleMgr.getDeviceId();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getAndroidVersion(Context context) {
        try {
            return android.os.Build.VERSION.RELEASE;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        try {
            // If the settings lookup throws, "" is returned instead.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Returns 0 when the package is not installed.
     */
    public static int getPackageVersionCode(Context c, String pkg) {
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(pkg, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static int getAndroidSdk(Context context) {
        try {
            // The -1 fallback is returned only if reading SDK_INT throws.
            return android.os.Build.VERSION.SDK_INT;
        } catch (Throwable e) {
            return -1;
        }
    }

    public static String getCarrier(Context context) {
        try {
            final TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getNetworkOperator returns the MCC followed by the MNC as a digit string. Failures
            // give "".
            return teleMgr.getNetworkOperator();
        } catch (Throwable e) {
            return "";
        }
    }

    public static int getScreenShortAxisWidth(Context context) {
        Display display = getDefaultDisplay(context);
        // The smaller of the two sides is returned, so a 1080x1920 display gives 1080 in either
        // orientation. getScreenLongAxisWidth would give 1920.
        return display.getWidth() < display.getHeight() ? display.getWidth() : display.getHeight();
    }

    public static int getScreenLongAxisWidth(Context context) {
        Display display = getDefaultDisplay(context);
        return display.getWidth() < display.getHeight() ? display.getHeight() : display.getWidth();
    }

    /**
     * This cache is filled on the first call and reused for every later context.
     */
    private static Display sDisplay = null;

    public static Display getDefaultDisplay(Context context) {
        if (sDisplay == null) {
            // The application context is used, so the cached Display does not hold a reference to
            // an Activity.
            sDisplay = ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }
        return sDisplay;

    }

    /**
     * 跟据包名查找包是否安装
     * 
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isPackageExists(Context context, String packageName) {
        // Returns true only when getApplicationInfo finds the package. NameNotFoundException or a
        // null result gives false.
        android.content.pm.PackageManager pm = context.getPackageManager();
        try {
            android.content.pm.ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            if (appInfo == null) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * 是否为ICS版本以上
     * 
     * @return
     */
    public static boolean isIceCreamSandwich() {
        // ICE_CREAM_SANDWICH is API level 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return true;
        } else {
            return false;
        }
    }
}
