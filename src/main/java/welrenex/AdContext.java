package welrenex;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * What the ad engine knows of the device and the app, and the modules it loads ads with.
 */
public interface AdContext {

    /**
     * Prepares the table of modules by source type.
     */
    void registerModules();

    /**
     * The module for a source type, or null when the table has none.
     */
    AdModule getModule(int sourceType, ModuleCallback callback, ExecutorService executor);

    List<String> getInstalledPackages();

    String getLogUrl();

    /**
     * Runs the JavaScript redirect page of the results in a WebView and reports how it ended.
     */
    void loadAd(AdContext context, Map<String, String> results, AdEngineContext engineContext, Callback<Void, LoadResult> callback);

    boolean isCappingEnabled();

    String getAdvertisingId();

    String getAndroidId();

    String getApplicationName();

    String getCarrier();

    String getDensity();

    String getDeviceMake();

    String getFullDeviceModel();

    Map<String, String> getGpsDetails();

    String getImei();

    String getManufacturer();

    String getMaxDownloadSpeed();

    String getModel();

    String getNetworkConnection();

    String getOs();

    String getOsVersion();

    String getOsVersionName();

    String getPackageName();

    String getProduct();

    int[] getScreenSize();

    String getUserAgent();

    String getVendorId();

    boolean isTablet();
}
