/*
 * Static bridge between a native game engine and the Android platform, set up once by initialize
 * with an Activity and kept in static fields that every other call depends on. Native code reaches
 * the platform through it for preferences, storage paths, device details, notifications, wake
 * locks, billing and broadcasts to web views. HTTP posts and file downloads run on a cached thread
 * pool inside TaskRunner, and their results come back only when processAsyncResults is called. The
 * native methods carry events the other way, with purchase results queued onto the GL thread
 * first.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxBitmap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformUtils {
    /**
     * One HTTP post run on a worker thread; its outcome stays on the instance until TaskRunner
     * calls doCallback from processAsyncResults.
     */
    private static class WebRequest implements CompletionCallback {
        private boolean success;
        private final String url;
        private final String request;
        private final long callback;
        private int requestId;

        /**
         * Both start empty so a failed request leaves empty strings rather than null.
         */
        private String checksum;
        private String body;

        WebRequest(String url, String request, long callback, int requestId) {
            this.url     = url;
            this.request = request;
            this.callback = callback;
            this.requestId = requestId;

            this.checksum = "";
            this.body = "";
        }

        @Override
        public native void doCallback();

        @Override
        public void run() {
            // Runs on a pool thread, so it must not touch the UI or the GL context.
            traceEntry();
            // A null response means the post threw a ServerException, which webRequest has already
            // logged.
            HttpUtils.Response res = webRequest(this.url, this.request);
            if (res != null) {
                try {
                    body = new String(res.body, "utf-8");
                } catch (UnsupportedEncodingException err) {
                    body = new String(res.body);
                }
                // Taken from the "x-tc-digest" response header.
                checksum = res.getHeader("x-tc-digest");
                // Only HTTP 200 counts as success; any other status still keeps its decoded body.
                success = res.responseCode == HttpURLConnection.HTTP_OK;
            } else {
                success = false;
            }
            traceExit();
        }
    }

    /**
     * One file download run on a worker thread; success is true only when
     * HttpUtils.FileLoader.downloadFile reports it.
     */
    private static class DownloaderRequest implements CompletionCallback {
        private boolean success;
        private final String url;
        private final long callback;
        private final String targetPath;

        DownloaderRequest(String url, String targetPath, long callback) {
            this.url     = url;
            this.callback = callback;
            this.targetPath = targetPath;
        }

        @Override
        public native void doCallback();

        @Override
        public void run() {
            traceEntry();
            success = downloadUrl(this.url, this.targetPath);
            traceExit();
        }
    }

    /**
     * Runs CompletionCallback tasks on background threads but delivers their doCallback on
     * whichever thread calls dispatchCallbacks, in practice processAsyncResults.
     */
    private static class TaskRunner {
        /**
         * A cached pool starts a thread whenever none is idle, so many requests at once run in
         * parallel rather than queueing.
         */
        private final ExecutorService executor = Executors.newCachedThreadPool();
        /**
         * A concurrent map lets dispatchCallbacks remove entries while it is iterating, and lets
         * submit add entries from other threads during a dispatch.
         */
        private Map<Future<?>, CompletionCallback> pendingCallbacks = new ConcurrentHashMap<Future<?>, CompletionCallback>();

        public void dispatchCallbacks() {
            // Iteration order is that of the hash map, not submission order, so callbacks from
            // several finished tasks can arrive in any order.
            for (Map.Entry<Future<?>, CompletionCallback> entry : pendingCallbacks.entrySet()) {
                Future<?> key = entry.getKey();
                // A cancelled future also counts as done, so a task cancelled through
                // cancelAsyncDownload or cancelAsyncWebRequest still gets its doCallback on the
                // next dispatch.
                if (key.isDone()) {
                    entry.getValue().doCallback();
                    pendingCallbacks.remove(key);
                }
            }
        }

        /**
         * Registers the callback after handing the task to the executor. A task that finishes
         * before the put is still dispatched, because isDone stays true until the next
         * dispatchCallbacks.
         */
        public Future<?> submit(CompletionCallback task) {
            Future<?> f = executor.submit(task);
            pendingCallbacks.put(f, task);
            return f;
        }

        /**
         * Running and queued tasks may finish, but the executor takes no new ones; pending
         * callbacks are only delivered if dispatchCallbacks is still called.
         */
        public void stop() {
            executor.shutdown();
        }
    }

    /**
     * A task whose run does the work on a pool thread and whose doCallback reports the result
     * later on the dispatching thread.
     */
    private interface CompletionCallback extends Runnable {
        void doCallback();
    }

    private static DeviceConfig deviceInfo;
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;
    private static WindowManager windowManager;
    private static Activity activity;
    /**
     * Reuses one editor until commitPreferences commits it and clears the field; the next call
     * starts a fresh editor.
     */
    private static SharedPreferences.Editor getEditor() {
        if (editor == null) //create if it doesn't already exist
            editor = preferences.edit();
        return editor;
    }

    private static NotificationManager notificationManager;
    private static String bundleDir;
    private static String dataPath;
    public static boolean debuggable;
    private static File   cacheDir;
    private static File   permanentDir;
    /**
     * Used as both the PendingIntent request code and the notification id in showNotification, so
     * each notification gets a distinct id. Being static, it restarts at 0 in a new process, where
     * a reused id replaces the older notification with that id.
     */
    private static int    notificationCounter = 0;
    /**
     * Request code for alarm PendingIntents. Distinct codes keep FLAG_UPDATE_CURRENT from merging
     * separate scheduled notifications into one.
     */
    private static int    pendingIntentCounter = 0;
    private static String[] emptyStrings = {"", ""};

    private static IapManager googleBilling;

    private static TaskRunner taskRunner;

    private static PowerManager powerManager;
    private static PowerManager.WakeLock wakeLock;

    /**
     * Broadcasts the offer-wall URL with the checksum as "header". tpUrl must already carry a
     * query string, because extra parameters are joined with "&".
     */
    public static void showTrialPayOfferWall(String apiChecksum, String tpUrl, String trialPayParams) {
        Intent calltp = new Intent("com.quaratra.trialpay.webview.show");
        String url = tpUrl;
        if (!trialPayParams.isEmpty()) {
            url += "&tp_params=";
            // The params are URL-encoded as one value, so "a=b c" is sent as tp_params=a%3Db+c.
            url += URLEncoder.encode(trialPayParams);
        }

        calltp.putExtra("url", url);
        calltp.putExtra("header", apiChecksum);
        activity.sendBroadcast(calltp);
    }

    /**
     * A task that is cancelled still reaches its doCallback through processAsyncResults.
     */
    public static void cancelAsyncDownload(Future<?> future) {
        // Cancel the task, trying to interrupt it if it's currently running
        future.cancel(true);
    }

    public static void cancelAsyncWebRequest(Future<?> future) {
        future.cancel(true);
    }

    /**
     * Cancels every notification this app has posted, including those from showNotification.
     */
    public static void clearNotifications(Context context) {
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nManager != null) {
            nManager.cancelAll();
        }
    }

    /**
     * Does nothing before initialize has set the activity.
     */
    public static void clearNotifications() {
        if (activity != null) {
            clearNotifications(activity);
        }
    }

    public static void closeWebView() {
        Intent closeWebView = new Intent("com.quaratra.webview.hide");
        activity.sendBroadcast(closeWebView);
    }

    /**
     * commit writes synchronously on the calling thread. Clearing the editor makes the next
     * getEditor start a new batch.
     */
    public static void commitPreferences() {
        if (editor != null) {
            editor.commit();
            editor = null;
        }
    }

    /**
     * Returns true only when this call creates the .nomedia marker. It returns false when the
     * marker already exists, so a second call on the same dir gives false, and also when creating
     * it fails. The mkdirs result is only logged.
     */
    public static boolean createCacheDir(String dirpath) {
        File f = new File(dirpath);

        if (!f.exists()) {
            final boolean success = f.mkdirs();
            Log.i("PlatformUtils", "created storage cache dir: " + success + " " + f.exists());
        } else {
            Log.i("PlatformUtils", "storage cache dir exists");
        }

        // Make sure we can't be scanned for music tracks...
        f = new File(dirpath + "/.nomedia");
        if (!f.exists()) {
            try {
                // If the directory could not be made, this throws IOException, which is logged,
                // and the method returns false.
                return f.createNewFile();
            } catch (IOException e) {
                logException(e);
            }
        }

        return false;
    }

    public static void displayWebView(String url) {
        Intent callwebview = new Intent("com.quaratra.webview.show");
        callwebview.putExtra("url", url);
        activity.sendBroadcast(callwebview);
    }

    /**
     * Joins one exception summary onto the error text with a ';' separator. If the text ends with
     * a newline, the ';' goes before it, so "A\n" becomes "A;\n" before the next summary is
     * appended; otherwise ";\n" is added.
     */
    private static void appendExceptionSummary(StringBuilder sb, Exception e) {
        int len = sb.length();
        if (len > 0) {
            char ch = sb.charAt(len - 1);
            if (ch == '\n') {
                sb.insert(len - 1, ';');
            } else {
                sb.append(";\n");
            }
        }
        // logException also writes the summary to the error log, so every failure collected here
        // is logged as well as returned.
        sb.append(PlatformUtils.logException(e));
    }

    /**
     * Compares against .ttf file names in the system font folder without their extension, exactly
     * and with case. "Roboto-Regular.ttf" matches only "Roboto-Regular".
     */
    public static boolean fontExists(String fontname) {
        // static because we'll check a lot
        if (fontNames == null) {
            String path = "/system/fonts/";
            File f = new File(path);
            File[] files = f.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".ttf");
                }
            });
            fontNames = new ArrayList<String>();
            for (File file : files) {
                String filename = file.getName();
                fontNames.add(filename.subSequence(0, filename.lastIndexOf(".ttf")).toString());
            }
        }

        return fontNames.contains(fontname);
    }
    private static ArrayList<String> fontNames;

    /**
     * Builds the device JSON by putting each field inside its own try. A failing getter only drops
     * that key, and its summary is added to the "error" text.
     */
    public static String getDeviceInfo() {
        DeviceConfig di = PlatformUtils.getDeviceInfoProvider();
        JSONObject result = new JSONObject();
        StringBuilder errors = new StringBuilder();

        // wrap in try/catch in case any of these blow
        try {
            result.put("install_id", di.getProtocolVersion());
        } catch (Exception e) {
            appendExceptionSummary(errors, e);
        }
        try {
            result.put("locale", di.getLocale());
        } catch (Exception e) {
            appendExceptionSummary(errors, e);
        }
        try {
            result.put("os_version", di.getSdkVersion());
        } catch (Exception e) {
            appendExceptionSummary(errors, e);
        }
        try {
            result.put("network_info", di.getNetworkTypeName());
        } catch (Exception e) {
            appendExceptionSummary(errors, e);
        }
        try {
            result.put("network_link_Mbps", di.getWifiLinkSpeed());
        } catch (Exception e) {
            appendExceptionSummary(errors, e);
        }

        try {
            result.put("device_id", di.selectIdentifier());
        } catch (Exception e) {
            appendExceptionSummary(errors, e);
        }
        try {
            result.put("device_model", di.getDevice());
        } catch (Exception e) {
            appendExceptionSummary(errors, e);
        }
        try {
            result.put("device_model_name", di.getModel());
        } catch (Exception e) {
            appendExceptionSummary(errors, e);
        }
        try {
            result.put("device_manufacturer", di.getManufacturer());
        } catch (Exception e) {
            appendExceptionSummary(errors, e);
        }
        try {
            result.put("run_number", di.getRunNumberAll());
        } catch (Exception e) {
            appendExceptionSummary(errors, e);
        }
        try {
            result.put("run_number_this_version", di.getRunNumberForVersion());
        } catch (Exception e) {
            appendExceptionSummary(errors, e);
        }
        try {
            result.put("timezone_gmt_offset", di.getTimezoneOffsetSeconds());
        } catch (Exception e) {
            appendExceptionSummary(errors, e);
        }
        try {
            result.put("appid", di.getAppId());
        } catch (Exception e) {
            appendExceptionSummary(errors, e);
        }
        try {
            result.put("software_version", di.getAppVersionName());
        } catch (Exception e) {
            appendExceptionSummary(errors, e);
        }
        try {
            result.put("os_type", di.getPlatformName());
        } catch (Exception e) {
            appendExceptionSummary(errors, e);
        }
        
        // Identifier type
        try {
            result.put("identifier_type", di.getIdTypeName());
        } catch (Exception e) {
            appendExceptionSummary(errors, e);
        }
        
        // Device memory cap (in MB)
        try {
            // getMemoryClass gives the app's heap limit in megabytes; this needs initialize to
            // have set the activity.
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            result.put("memory_cap", activityManager.getMemoryClass());
        } catch (Exception e) {
            appendExceptionSummary(errors, e);
        }

        try {
            // The referrer is stored in the identifiers object from DeviceConfig before it is
            // nested under "android_identifiers".
            JSONObject androidIdentifiers = di.getAndroidIdentifiers();
            androidIdentifiers.put("referrer_str", GoogleMarketReferrerReceiver.getReferrer(preferences));
            result.put("android_identifiers", androidIdentifiers);
        } catch (Exception e) {
            appendExceptionSummary(errors, e);
        }

        // The "error" key is present only if at least one field failed.
        if (errors.length() > 0) {
            try {
                result.put("error", errors.toString());
            } catch (JSONException e) {
                PlatformUtils.logException(e);
            }
        }
        return result.toString();
    }

    public static String getLastTransactions(int number) {
        JSONArray result = new JSONArray();
        return result.toString();
    }

    /**
     * Uses the smaller of the horizontal and vertical densities, rounded. For example, xdpi 320.4
     * and ydpi 318.7 give 319.
     */
    public static int getScreenDpi() {
        DisplayMetrics m = new DisplayMetrics();
        PlatformUtils.windowManager.getDefaultDisplay().getMetrics(m);
        return Math.round(Math.min(m.xdpi, m.ydpi));
    }

    /**
     * Returns null unless primary external storage is mounted at the time of the call; otherwise
     * it returns the cache dir found by initialize.
     */
    public static String getStorageDir() {
        String state = Environment.getExternalStorageState();

        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            Log.w("PlatformUtils", "primary \"external\" storage device state: " + state);
            return null;
        }

        return cacheDir.getAbsolutePath();
    }

    /**
     * finish must run on the UI thread, so it is posted there and this returns at once.
     */
    public static synchronized void handleBackKey() {
        PlatformUtils.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlatformUtils.activity.finish();
            }
        });
    }

    /**
     * Must run before any other method here, since most of them read the static fields it sets. It
     * returns false, after finishing the activity, when there is no external cache dir. In that
     * case the task runner and billing are left unset, so async requests and purchases cannot be
     * used.
     */
    public static boolean initialize(Activity act, String storeKey, int preferencesResId,
                                     String rsaKey,
                                     String encodedRsaKey,
                                     String geoIp,
                                     String geoIpName,
                                     String geoIpLanguage) {
        // Built from storeKey and kept in a static field.
        PlatformUtils.dataPath = "/Android/data/" + storeKey;
        // With readAgain false, the XML defaults are written only the first time, so values the
        // user has changed are not reset.
        PreferenceManager.setDefaultValues(act, preferencesResId, false);
	preferences = PreferenceManager.getDefaultSharedPreferences(act);
        deviceInfo = new DeviceConfig(act, storeKey);

        windowManager = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);

        // Must be set before the toasts and the finish below, which use the static field.
        activity = act;
        notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);

        powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
        // A screen-dim lock that is only taken by acquireWakeLock and given back by
        // releaseWakeLock.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK , "griffinWakeLock");

        PackageManager pm = act.getPackageManager();
        String pkgName = activity.getPackageName();

        Context c = activity.getApplicationContext();
        // Both are app-specific external directories and are null when that storage is not
        // available.
        cacheDir = c.getExternalCacheDir();
        permanentDir = c.getExternalFilesDir(null);


        Log.i("PlatformUtils", "storage dir: " + cacheDir);
        // no external storage available
        if (cacheDir == null) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING)) {
                Toast.makeText(PlatformUtils.activity, "Your external storage is not ready yet.  Please try again later.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(PlatformUtils.activity, "This game needs external storage!", Toast.LENGTH_LONG).show();
            }

            PlatformUtils.activity.finish();

            return false;
        }
        createCacheDir(cacheDir.getAbsolutePath());
        try {
            int flags = pm.getPackageInfo(pkgName, 0).applicationInfo.flags;
            // FLAG_DEBUGGABLE comes from the manifest. When set, a short toast warns that this
            // build is not for release.
            debuggable = (0 != (flags & ApplicationInfo.FLAG_DEBUGGABLE));
            if (debuggable) {
                Toast.makeText(activity, "debuggable - not for release", Toast.LENGTH_SHORT).show();
            }
            ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
            // sourceDir is the path of the installed package file, returned by getBundleDir.
            bundleDir = info.sourceDir;
        } catch(PackageManager.NameNotFoundException e) {
            PlatformUtils.logException(e);
            // Our own package must always be found, so failure aborts startup.
            throw new RuntimeException("Unable to locate package dir...", e);
        }

        taskRunner = new TaskRunner();

        initializeGoogleBilling(PlatformUtils.activity);

        return true;
    }

    /**
     * Creates the billing manager and starts its connection. The purchase and product calls below
     * need this to have run.
     */
    public static void initializeGoogleBilling(Activity act) {

        googleBilling = new IapManager(act);
        googleBilling.connectBilling();

        Log.i("xxxxx", "GoogleBillingController initialized");
    }

    /**
     * The pattern must match the whole package name, because matches() is used and not find().
     * "org\\.foo\\..*" matches "org.foo.game" but not "net.org.foo.game", and a bad pattern throws
     * PatternSyntaxException.
     */
    public static boolean isInstalled(String pkgPattern) {
        PackageManager pm = activity.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        Pattern m = Pattern.compile(pkgPattern);
        for (ApplicationInfo pkg : apps) {
            if (m.matcher(pkg.packageName).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ascent is negative, so descent minus ascent is the full line height. Ascent -30 and descent
     * 8 give 38.
     */
    public static int lineHeightForFont(String fontname, int fontsize, int alignment) {
        Paint p = Cocos2dxBitmap.newPaint(fontname, fontsize, alignment);
        Paint.FontMetricsInt fm = p.getFontMetricsInt();
        return (int)Math.ceil(fm.descent - fm.ascent);
    }

    /**
     * Wrapping is done by Cocos2dxBitmap.splitString with a paint built from the same font, size
     * and alignment as lineHeightForFont, so the line count times that height gives the text block
     * height.
     */
    public static String[] linesFromText(String text, String fontname, int fontsize, final int width, final int alignment) {
        Paint paint = Cocos2dxBitmap.newPaint(fontname, fontsize, alignment);
        return Cocos2dxBitmap.splitString(text, 0, width, paint);
    }

    public static void loadAmazonProducts(String productIds) {
        //Split product ids
        Set<String> skus = new HashSet<String>();

        try {
            JSONArray array = new JSONArray(productIds);
            for (int i = 0; i < array.length(); i++) {
                skus.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param e The root Exception being logged.
     */
    public static String logException(Exception e) {
        return logException(e, null);
    }

    /**
     * Builds the optional prefix line, the exception, one "Caused by:" line for each link in the
     * cause chain, then the full stack trace. It logs all of it as one error entry and returns the
     * same text for callers to embed.
     */
    public static String logException(Exception e, String prefix) {
        StringBuilder sb = new StringBuilder();
        if (prefix != null) {
            sb.append(prefix).append('\n');
        }
        sb.append("EXCEPTION SUMMARY:\n").append(e).append('\n');
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            sb.append("Caused by: ").append(cause).append('\n');
        }
        sb.append("EXCEPTION DETAIL:\n").append(Log.getStackTraceString(e));
        String logMsg = sb.toString();
        Log.e("PlatformUtils", logMsg);
        return logMsg;
    }

    /**
     * Sends the product info as a broadcast with the action "com.quaratra.product.response" and
     * the extra "productInfo".
     */
    public static void onProductsLoadedCallback(String productInfo) {
        Intent product = new Intent("com.quaratra.product.response");
        product.putExtra("productInfo", productInfo);
        activity.sendBroadcast(product);
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW. If no app can, ActivityNotFoundException
     * reaches the caller.
     */
    public static void redirectToURL(String url) {
        Uri uri = Uri.parse(url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(browserIntent);
    }

    /**
     * Checking isHeld avoids a release of a lock that is not held, which would throw.
     */
    public static void releaseWakeLock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public static void requestGooglePurchase(String productId) {
        Log.i("PlatformUtils", "requestGooglePurchase: " + productId);
        // The product id is lower-cased before the purchase, so "Gems_100" is requested as
        // "gems_100".
        googleBilling.purchaseProduct(activity, productId.toLowerCase());
    }

    /**
     * Requires the activity to be a GameActivity. The runnable is queued and runs later on the GL
     * thread, not on the caller's thread.
     */
    public static void runOnGLThread(Runnable r) {
        ((GameActivity)activity).findGLView().queueEvent(r);
    }

    /**
     * Schedules a one-shot wall-clock alarm that delivers the message, title and launch activity
     * to NotificationAlarmReceiver, waking the device when it fires.
     */
    public static void scheduleLocalNotification(String message, double delaySeconds, String title) {
        Calendar cal = Calendar.getInstance();
        // Fractions of a second are dropped, so 90.7 seconds becomes 90.
        cal.add(Calendar.SECOND, (int)delaySeconds);

        Intent intent = new Intent(PlatformUtils.activity, NotificationAlarmReceiver.class);
        intent.putExtra("message", message);
        // The title goes into both "label" and "title".
        intent.putExtra("label",title);
        intent.putExtra("title", title);
        intent.putExtra("activity", activity.getClass().getCanonicalName());

        // Looks up a drawable named "icon" in the app package; the id is 0 when there is none.
        int icon = activity.getResources().getIdentifier("icon", "drawable", activity.getApplication().getPackageName());
        intent.putExtra("iconid", icon);

        // Each alarm gets the next request code, so scheduling again adds a new alarm instead of
        // replacing the previous one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, pendingIntentCounter++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);

    }

    /**
     * Offers the mail apps through a chooser. A NullPointerException, such as from calling this
     * before initialize, is swallowed, while other exceptions reach the caller.
     */
    public static void sendEmail(String toEmail, String subject, String text) {
        try {
            final String mailto = "mailto:" + toEmail;
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch(NullPointerException e) {}
    }

    /**
     * Commits at once, so each call is its own synchronous write.
     */
    public static void setBooleanPreference(String name, boolean value) {
        getEditor().putBoolean(name, value);
        commitPreferences();
    }

    public static void setStringPreference(String name, String value) {
        getEditor().putString(name, value);
        commitPreferences();
    }

    @SuppressWarnings("deprecation")
    public static int showNotification(Context context, String label, String title, String message, int iconID, Class<? extends Activity> activityClass) {
        return showNotification(context, label, title, message, null, iconID, activityClass);
    }

    /**
     * Can run before initialize, for example from a receiver, because it loads preferences from
     * the given context if needed. It returns -1 when "disable_notifications" is set and 0 after
     * posting.
     */
    @SuppressWarnings("deprecation")
    public static int showNotification(Context context, String label, String title, String message, String payload, int iconID, Class<? extends Activity> activityClass) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        if (getBooleanPreference("disable_notifications")) {
            return -1;
        }

        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();

        Intent notificationIntent = new Intent(context, activityClass);
        if (payload != null) {
            notificationIntent.putExtra("payload", payload);
        }
        // SINGLE_TOP with CLEAR_TOP brings an existing instance of the activity to the front and
        // gives it the intent, instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each notification gets its own request code, so it keeps its own payload.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationCounter, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;
            Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(label)
                .setSmallIcon(iconID)
                .setWhen(when);
            notification = builder.build();

        // The same counter value was just used as the PendingIntent request code, and the
        // increment keeps the next notification from replacing this one.
        nManager.notify(notificationCounter++, notification);

        return 0;
    }

    /**
     * Drops the runner after stopping it, so async requests need initialize to run again before
     * they can be made.
     */
    public static void shutdown() {
        if (taskRunner != null) {
            taskRunner.stop();
            taskRunner = null;
        }
    }

    /**
     * Decodes the whole stream as UTF-8 in 64K-char chunks. The stream is not closed here, so the
     * caller keeps ownership of it.
     */
    public static String streamToString(InputStream instream) throws IOException {
        final int BUFFER = 65536;
        char buffer[] = new char[BUFFER];
        StringBuilder out = new StringBuilder();
        Reader in = new InputStreamReader(instream, "UTF-8");
        // A read of 0 chars just loops again; only -1 ends the loop.
        for (;;) {
            int rsz = in.read(buffer, 0, buffer.length);
            if (rsz > 0)
                out.append(buffer, 0, rsz);
            if (rsz < 0)
                break;
        }
        return out.toString();
    }

    /**
     * Vibrates for 1500 milliseconds.
     */
    public static void vibrate() {
        Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(1500);
    }

    /**
     * The native methods below are implemented in the native library and are called from Java to
     * hand events to the engine.
     */
    public static native boolean isAmazonBuild();

    public static native void onNewUri(String uri);

    public static native void onLowMemory();

    public static void initializeTstore(String data, Context context) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static native void registerAmazonPushNotification(String registrationId);

    public static void registerForPush() {
        com.google.android.c2dm.a.c(activity, "push-sender@mail.example");
    }

    public static native void onPushNotifReceived(String payload);

    public static native void setLaunchUri(String uri);

    public static void requestTstorePurchase(String productId) {
    }

    public static void requestAmazonPurchase(String productId) {
        Log.i("PlatformUtils", "requestAmazonPurchase: " + productId);
    }

    public static void setAdvertisementsCurrencyMultiplier(float multiplier) {
    }


    public static void startupAchievementSystem() {
    }

    public static void showAmazonAchievements() {
    }

    public static native void onGotProductDetails(String productId);

    public static void onGotProductDetailsCallback(String productId) {
    }

    /**
     * The argument must be an ArrayList of product ids; anything else throws ClassCastException.
     */
    public static void loadProductDetails(Object skus) {
        googleBilling.queryProductDetails((ArrayList)skus);
    }

    public static void consumeAllPurchased() {
        googleBilling.queryPurchases();
    }

    public static void consumeTransaction(String transactionJson) {
        googleBilling.consumePurchase(transactionJson);
    }

    private static DeviceConfig getDeviceInfoProvider() {
        return deviceInfo;
    }

    /**
     * Blocks the calling thread until the download ends.
     */
    public static boolean downloadUrl(String url, String targetPath) {
        return HttpUtils.FileLoader.downloadFile(url, targetPath);
    }

    /**
     * The returned Future can be passed to cancelAsyncDownload, and the outcome is reported only
     * through processAsyncResults.
     */
    public static Future<?> downloadUrlAsync(String url, String targetPath, long callback) {
        return taskRunner.submit(new DownloaderRequest(url, targetPath, callback));
    }

    public static boolean isAmazonGameServiceReady() {
        return false;
    }

    public static Activity getActivity() {
        return activity;
    }

    /**
     * Gives false for a missing key; preferences must already be loaded by initialize or
     * showNotification.
     */
    public static boolean getBooleanPreference(String name) {
        return preferences.getBoolean(name, false);
    }

    public static String getBundleDir() {
        return bundleDir;
    }

    public static ContentResolver getContentResolver() {
        return getDeviceInfoProvider().getContentResolver();
    }

    public static File getPermanentDirFile() {
        return permanentDir;
    }

    /**
     * Gives an empty string for a missing key.
     */
    public static String getStringPreference(String name) {
        return preferences.getString(name, "");
    }

    public static long getSystemTime() {
        return System.currentTimeMillis();
    }

    public static boolean hasAmazonBilling() {
        return getDeviceInfoProvider().isAmazonDevice();
    }

    public static boolean hasGoogleBilling() {
        return getDeviceInfoProvider().isGooglePlayDevice();
    }

    public static void handleMenuKey() {
        PlatformUtils.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlatformUtils.activity.openOptionsMenu();
            }
        });
    }

    public static boolean isKindleFire() {
        return getDeviceInfoProvider().getStoreType() == DeviceConfig.StoreType.AMAZON_KINDLE;
    }

    public static native void onPurchaseComplete(String skuJson);

    /**
     * The purchase result is handed to native code on the GL thread, not on the thread that
     * reported it.
     */
    public static void onPurchaseCompleteCallback(final String sku) {
        PlatformUtils.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                PlatformUtils.onPurchaseComplete(sku);
            }
        });
    }

    public static native void onProductsLoaded(String productInfo);

    /**
     * The only place async callbacks are delivered. Until it is called, finished requests and
     * downloads keep their callbacks pending, and the callbacks run on the thread that calls it.
     */
    public static void processAsyncResults() {
        taskRunner.dispatchCallbacks();
    }

    public static void showOffers(int gamePlacement, boolean hasEnoughGems) {
    }

    /**
     * ActivityHook is started on the UI thread with the activity and the device config.
     */
    public static void showTrialPayInterstitial(final String apiChecksum, final String tpUrl) {
        PlatformUtils.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityHook activityHook = new ActivityHook();
                activityHook.start(apiChecksum, tpUrl, PlatformUtils.activity, PlatformUtils.deviceInfo);
            }
        });
    }

    public static void showTapJoyFeaturedAppOffer() {
    }

    /**
     * The three trace helpers differ only in the direction label passed on.
     */
    public static void trace(Object... args) {
        formatTraceLine("     ", args);
    }

    public static void traceEntry(Object... args) {
        formatTraceLine("entry", args);
    }

    public static void traceExit(Object... args) {
        formatTraceLine("exit ", args);
    }

    /**
     * Takes the class's simple name and method from the stack frame at a fixed depth. That depth
     * counts this method and one public trace helper, so the call must come through trace,
     * traceEntry or traceExit to name the right caller.
     */
    private static void formatTraceLine(String direction, Object... args) {
    	StackTraceElement[] elements = Thread.currentThread().getStackTrace();
    	StackTraceElement el = elements[4];
    	String methodName = el.getMethodName();
    	String className = el.getClassName();
    	className = className.substring(className.lastIndexOf('.') + 1);
    	String selector = className + "." + methodName;
    	String a = "";
    	if (args.length > 0) {
    		StringBuilder sb = new StringBuilder(args[0].toString());
    		for (int j = 1; j < args.length; ++j) {
    			sb.append(", ").append(args[j]);
    		}
    		a = sb.toString();
    	}
    	String m = String.format("            TRACE-Dalvik  %s", direction + "  " + selector + "  " + a);
    }

    /**
     * The returned Future can be passed to cancelAsyncWebRequest, and the result is reported only
     * through processAsyncResults.
     */
    public static Future<?> webRequestAsync(String url, String request, long callback, int requestId) {
        return taskRunner.submit(new WebRequest(url, request, callback, requestId));
    }

    /**
     * Returns null when HttpUtils.ServerApi.post throws ServerException; other exceptions propagate.
     * Callers must handle a null result.
     */
    public static HttpUtils.Response webRequest(String url, String request) {
        HttpUtils.Response res = null;

        try {
            res = HttpUtils.ServerApi.post(url, request);
        } catch (ServerException se) {
            PlatformUtils.logException(se, "webRequest failed");
        }

        return res;
    }

    public static void achievementCompleteAmazon(String data) {
    }

    /**
     * Blocks the calling thread for the whole request, and returns the body whatever the HTTP
     * status was.
     */
    public static String webRequestSync(String url, String request) {
        traceEntry();
        // A failed request gives an empty body, as webRequestAsync hands over.
        String result = "";
        HttpUtils.Response res = webRequest(url, request);
        if (res != null) {
            try {
                result = new String(res.body, "utf-8");
            } catch (UnsupportedEncodingException err) {
                result = new String(res.body);
            }
        }
        traceExit();
        return result;
    }

    /**
     * Wake locks count references by default, so each acquireWakeLock needs its own
     * releaseWakeLock before the screen may dim off.
     */
    public static void acquireWakeLock() {
        wakeLock.acquire();
    }

    public static void showFlurryAd(String type) {
        PlatformUtils.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public static void showChartBoostAd(String type) {
        PlatformUtils.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public static void resetAmazonAchievements() {
    }

    public static void tapJoyActionComplete(String point) {
    }
}
