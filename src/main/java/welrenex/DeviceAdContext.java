/*
 * Supplies the ad context for this app. Device facts are read live from Build, Settings.Secure,
 * TelephonyManager, ConnectivityManager and the display metrics, and most text getters return ""
 * instead of null when a value is missing. The server addresses and the capping switch come from
 * manifest meta-data, which is read again on every call. registerModules fills a table from source
 * type to module class, and getModule instantiates a module from that table by reflection. loadAd
 * renders the solicit response in a JavaScript-enabled WebView on the main thread and passes that
 * WebView, wrapped in an Ad, to the callback.
 */
package welrenex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The ad context of this device and app, read from Android's own APIs. The server addresses and
 * the capping switch are the app manifest's meta-data.
 */
public final class DeviceAdContext implements AdContext, ContextSource, AdEngineContext {

    /**
     * These are the meta-data key names looked up in the manifest, not the URLs themselves.
     */
    public static final String CONFIG_URL = "com.welrenex.postitial.CONFIG_URL";
    public static final String LOG_URL = "com.welrenex.postitial.LOG_URL";
    public static final String CAPPING_ENABLED = "com.welrenex.postitial.CAPPING_ENABLED";
    /** The slot source type that the YuMe video module serves. */
    public static final int YUME_SOURCE_TYPE = 2;

    private final Context context;
    /**
     * This is a plain HashMap; it is touched only by the synchronized registerModules and
     * getModule.
     */
    private final Map<Integer, Class<? extends AdModule>> modules = new HashMap<Integer, Class<? extends AdModule>>();

    public DeviceAdContext(Context context) {
        // Only the application context is kept, so this object does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public Context getContext() {
        return context;
    }

    private Bundle metaData() {
        try {
            // Nothing is cached. An app with no meta-data has a null bundle, which is replaced by
            // an empty one, so the getters then return null or false.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? new Bundle() : metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    public String getConfigUrl() {
        return metaData().getString(CONFIG_URL);
    }

    @Override
    public String getLogUrl() {
        return metaData().getString(LOG_URL);
    }

    @Override
    public boolean isCappingEnabled() {
        // Bundle.getBoolean returns false when the key is missing.
        return metaData().getBoolean(CAPPING_ENABLED);
    }

    @Override
    public synchronized void registerModules() {
        // The table has this single entry; calling registerModules again only replaces it.
        modules.put(YUME_SOURCE_TYPE, YuMeAdProvider.class);
    }

    /**
     * Builds the module of the source type with its (AdContext, AdConfig, ExecutorService)
     * constructor.
     */
    @Override
    public synchronized AdModule getModule(int sourceType, ModuleCallback callback, ExecutorService executor) {
        // Until registerModules has run, every source type returns null here.
        Class<? extends AdModule> module = modules.get(sourceType);
        if (module == null) {
            return null;
        }
        try {
            // getConstructor finds only a public constructor with exactly these three parameter
            // types, and the callback is passed in as the AdConfig argument.
            return module.getConstructor(AdContext.class, AdConfig.class, ExecutorService.class).newInstance(this, callback, executor);
        } catch (ReflectiveOperationException e) {
            // A missing constructor, an abstract class, or a constructor that throws all end up as
            // this IllegalArgumentException.
            throw new IllegalArgumentException("cannot build module " + module.getName(), e);
        }
    }

    @Override
    public List<String> getInstalledPackages() {
        List<String> names = new ArrayList<String>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            names.add(info.packageName);
        }
        return names;
    }

    /**
     * Loads the page on the main thread; the first page that finishes loading is the ad, an error
     * before that ends the load with no ad.
     */
    @Override
    public void loadAd(AdContext adContext, Map<String, String> results, AdEngineContext engineContext, final Callback<Void, LoadResult> callback) {
        final String page = results.get("SOLICIT_RESPONSE");
        // A missing or blank page is reported at once on the caller's thread, and nothing is
        // posted to the main thread.
        if (page == null || page.trim().isEmpty()) {
            callback.call(new LoadResult(false, null));
            return;
        }
        // WebView has to be created and driven on the main thread, so the callback also runs
        // there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebView webView = new WebView(context);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient() {
                    // The flag belongs to this one client, and only the main thread touches it.
                    private boolean reported;

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // onPageFinished can fire again when the page's script navigates; this
                        // flag makes those later calls, and an error after the first finish, do
                        // nothing.
                        if (!reported) {
                            reported = true;
                            // The Ad keeps this already-loaded WebView, so its show does not load
                            // the page again.
                            callback.call(new LoadResult(true, new Ad(view)));
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        if (!reported) {
                            reported = true;
                            callback.call(new LoadResult(false, null));
                        }
                    }
                });
                webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
            }
        });
    }

    /** Google Play services, which holds the advertising id, is not part of this app. */
    @Override
    public String getAdvertisingId() {
        return "";
    }

    @Override
    public String getAndroidId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings.Secure can return null here, which becomes "".
        return id == null ? "" : id;
    }

    @Override
    public String getApplicationName() {
        ApplicationInfo info = context.getApplicationInfo();
        return context.getPackageManager().getApplicationLabel(info).toString();
    }

    @Override
    public String getCarrier() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a telephony service reports "".
        return telephony == null ? "" : telephony.getNetworkOperatorName();
    }

    @Override
    public String getDensity() {
        // The density scale as text, so a factor of 2.625 gives "2.625".
        return String.valueOf(context.getResources().getDisplayMetrics().density);
    }

    @Override
    public String getDeviceMake() {
        return Build.BRAND;
    }

    @Override
    public String getFullDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The app asks for no location permission, so no position is known. */
    @Override
    public Map<String, String> getGpsDetails() {
        Map<String, String> gps = new HashMap<String, String>();
        gps.put("GPS_FOUND", "false");
        gps.put("GPS_LAT", "");
        gps.put("GPS_LONG", "");
        return gps;
    }

    /** Apps can't read the IMEI on current Android. */
    @Override
    public String getImei() {
        return "";
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getMaxDownloadSpeed() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork is null when the device is offline, and the result is then "". A 20000
        // kbps link gives "20000".
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : connectivity.getNetworkCapabilities(network);
        return capabilities == null ? "" : String.valueOf(capabilities.getLinkDownstreamBandwidthKbps());
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    /**
     * "wifi", the lower-case name of another network type ("unknown" when it has none), or "none".
     */
    @Override
    public String getNetworkConnection() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info == null) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // For example, a type name "MOBILE" gives "mobile".
        return info.getTypeName() == null ? "unknown" : info.getTypeName().toLowerCase();
    }

    @Override
    public String getOs() {
        return "android";
    }

    /** The API level, as the slots' timeouts read it. */
    @Override
    public String getOsVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    @Override
    public String getOsVersionName() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getPackageName() {
        return context.getPackageName();
    }

    @Override
    public String getProduct() {
        return Build.PRODUCT;
    }

    @Override
    public int[] getScreenSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width comes first, then height, both in pixels for the current orientation.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    @Override
    public String getUserAgent() {
        // This is the system's default WebView user-agent string.
        return WebSettings.getDefaultUserAgent(context);
    }

    /** Android has no vendor id. */
    @Override
    public String getVendorId() {
        return "";
    }

    @Override
    public boolean isTablet() {
        // The mask keeps only the size bits, so LARGE and XLARGE screens count as tablets while
        // SMALL and NORMAL screens do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
