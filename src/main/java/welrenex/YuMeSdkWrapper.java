/*
 * Wraps one SDK instance. The constructor refuses old Android versions, configures prefetching of
 * preroll ads and starts initialisation. SDK events then arrive through the app interface
 * callback. It finishes ad setup after init succeeds, reports init failure to the owner, tracks
 * whether a prefetched ad is ready to play and forwards playback events to the current listener.
 * The owner can set the activity and listener at any time, and show, stop and dismiss go straight
 * to the SDK.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.yume.android.sdk.YuMeAdBlockType;
import com.yume.android.sdk.YuMeAdEvent;
import com.yume.android.sdk.YuMeAdParams;
import com.yume.android.sdk.YuMeAdStatus;
import com.yume.android.sdk.YuMeAdViewInfo;
import com.yume.android.sdk.YuMeAppInterface;
import com.yume.android.sdk.YuMeException;
import com.yume.android.sdk.YuMeSDKInterfaceImpl;
import com.yume.android.sdk.YuMeSdkUsageMode;
import com.yume.android.sdk.YuMeStorageMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuMeSdkWrapper {
    private static final Logger log = LoggerFactory.getLogger(YuMeSdkWrapper.class);
    private final Context context;
    private final YuMeSDKInterfaceImpl sdk;
    private final String configId;
    private final String domainId;
    private final Callback<Void, Void> onInitFailed;
    private Activity activity;
    /**
     * sdkInitialized and initFailed are set by SDK events and read only in the not-ready log line
     * of isAdAvailable.
     */
    private boolean sdkInitialized;
    /**
     * Set by AD_READY_TO_PLAY and cleared by the not-ready, playing, completed and stopped events;
     * isAdAvailable with auto false depends on it.
     */
    private boolean adReady;
    private boolean initFailed;
    /**
     * The no-op default lets completed and stopped events be forwarded before setListener is
     * called.
     */
    private YuMeAdManager.AdListener listener = new YuMeAdManager.AdListener() {
        @Override
        public void onAdPlaying() {
        }

        @Override
        public void onAdEnded(boolean skipped) {
        }

        @Override
        public void onAdClicked() {
        }
    };

    public YuMeSdkWrapper(Context context, String domainId, String configId, Callback<Void, Void> onInitFailed)
            throws UnsupportedApiException, InitFailedException {
        this.context = context;
        this.onInitFailed = onInitFailed;
        this.domainId = domainId;
        this.configId = configId;
        // API levels below 16 throw before any SDK object is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            log.debug("Android API Level < 16. Hence, not instantiating YuMe SDK, BSP and Player.");
            throw new UnsupportedApiException();
        } else {
            log.debug("Android API Level >= 16.");
            this.sdk = new YuMeSDKInterfaceImpl();
            log.debug("YuMe SDK instantiated...");
            YuMeAdParams adParams = new YuMeAdParams();
            adParams.adServerUrl = "http://shadow01.yumenetworks.com/";
            adParams.domainId = domainId;
            adParams.storageSize = 20.0F;
            adParams.adTimeout = 8;
            adParams.videoTimeout = 8;
            adParams.eAdBlockType = YuMeAdBlockType.PREROLL;
            adParams.eSdkUsageMode = YuMeSdkUsageMode.PREFETCH_MODE;
            adParams.eStorageMode = YuMeStorageMode.INTERNAL_STORAGE;
            // A false return from this call throws InitFailedException, while an INIT_FAILED event
            // calls onInitFailed instead.
            boolean ret = this.sdk.YuMeSDK_Init(adParams, new YuMeAppInterface() {
                public Context YuMeApp_GetActivityContext() {
                    // Returns whatever activity was last set, which is null after it has been
                    // cleared.
                    return YuMeSdkWrapper.this.activity;
                }

                public Context YuMeApp_GetApplicationContext() {
                    return context;
                }

                // Describes a full-screen view: the default display's pixel size at offset zero
                // with no bar height, or null without a context. For example, a 1080 by 1920
                // display gives a view 1080 wide and 1920 high at left 0, top 0.
                public YuMeAdViewInfo YuMeApp_GetAdViewInfo() {
                    if (context != null) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
                        YuMeAdViewInfo adInfo = new YuMeAdViewInfo();
                        adInfo.width = displayMetrics.widthPixels;
                        adInfo.height = displayMetrics.heightPixels;
                        adInfo.left = 0;
                        adInfo.top = 0;
                        adInfo.statusBarAndTitleBarHeight = 0;
                        return adInfo;
                    } else {
                        return null;
                    }
                }

                public void YuMeApp_EventListener(YuMeAdBlockType eAdBlockType, YuMeAdEvent eSdkEvent, YuMeAdStatus eAdStatus) {
                    YuMeSdkWrapper.log.debug("YuMeApp_EventListener: YuMeAdEvent: " + eSdkEvent + ", YuMeAdStatus: " + eAdStatus + "(" + eAdBlockType + ")");
                    switch (eSdkEvent) {
                        case INIT_SUCCESS:
                            YuMeSdkWrapper.this.sdkInitialized = true;

                            try {
                                // Ad setup is requested only after init has succeeded; a failure
                                // here is logged at debug level and leaves adReady unchanged.
                                YuMeSdkWrapper.this.sdk.YuMeSDK_InitAd();
                            } catch (YuMeException e) {
                                YuMeSdkWrapper.log.debug("ERROR:", e);
                            }

                            YuMeSdkWrapper.log.error("INIT_SUCCESS.");
                            break;
                        case INIT_FAILED:
                            YuMeSdkWrapper.this.initFailed = true;
                            // The callback takes no input, so null is passed; YuMeAdManager's
                            // callback responds by calling its destroy.
                            onInitFailed.call(null);
                            YuMeSdkWrapper.log.error("INIT_FAILED.");
                            break;
                        case AD_NOT_READY:
                            YuMeSdkWrapper.this.adReady = false;
                            // Both statuses clear readiness and differ only in the log message.
                            if (eAdStatus == YuMeAdStatus.CACHED_AD_EXPIRED) {
                                YuMeSdkWrapper.log.error("CACHED_AD_EXPIRED.");
                            } else {
                                YuMeSdkWrapper.log.error("AD_NOT_READY.");
                            }
                            break;
                        case AD_READY_TO_PLAY:
                            YuMeSdkWrapper.this.adReady = true;
                            YuMeSdkWrapper.log.error("AD_READY_TO_PLAY.");
                            break;
                        case AD_PLAYING:
                            YuMeSdkWrapper.this.adReady = false;
                            YuMeSdkWrapper.log.error("AD_PLAYING.");
                            if (YuMeSdkWrapper.this.listener != null) {
                                YuMeSdkWrapper.this.listener.onAdPlaying();
                            }
                            break;
                        case AD_COMPLETED:
                            YuMeSdkWrapper.this.adReady = false;
                            YuMeSdkWrapper.log.error("AD_COMPLETED.");
                            // Completion reports false and a stop reports true, telling the
                            // listener whether playback was cut short.
                            YuMeSdkWrapper.this.listener.onAdEnded(false);
                            break;
                        case AD_STOPPED:
                            YuMeSdkWrapper.this.adReady = false;
                            YuMeSdkWrapper.log.error("AD_STOPPED.");
                            YuMeSdkWrapper.this.listener.onAdEnded(true);
                            break;
                        case AD_CLICKED:
                            if (YuMeSdkWrapper.this.listener != null) {
                                YuMeSdkWrapper.this.listener.onAdClicked();
                            }
                            break;
                        default:
                            break;
                    }

                }

                public String YuMeApp_GetUpdatedQSParams() {
                    return null;
                }
            });
            if (!ret) {
                throw new InitFailedException();
            }
        }
    }

    private void stopSdkAd() {
        this.sdk.YuMeSDK_StopAd();
    }

    /**
     * SDK exceptions from stopping are logged, not thrown.
     */
    public void stop() {
        try {
            this.stopSdkAd();
        } catch (YuMeException e) {
            log.error("ERROR:", e);
        }

    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void showAd(FrameLayout layout) {
        this.sdk.YuMeSDK_ShowAd(layout);
    }

    public void setListener(YuMeAdManager.AdListener listener) {
        this.listener = listener;
    }

    /**
     * With auto true, the SDK is asked directly whatever the ready flag says. With auto false, it
     * is asked only after AD_READY_TO_PLAY; otherwise false is returned without calling the SDK.
     * For example, before any ready event isAdAvailable(false) is false, while isAdAvailable(true)
     * may be true.
     */
    public boolean isAdAvailable(boolean auto) {
        if (auto || this.adReady) {
            boolean isAdAvailable = this.sdk.YuMeSDK_IsAdAvailable();
            if (!isAdAvailable) {
                log.error("YuMeSDK_IsAdAvailable(): No Prefetched Ad Present.");
            } else {
                log.debug("was available");
            }

            return isAdAvailable;
        } else {
            log.debug("Init failed i think " + this.initFailed + " " + this.sdkInitialized + " " + this.adReady + " " + auto);
            return false;
        }
    }

    public void dismiss() {
        if (this.listener != null) {
            // The listener hears an ended-by-stop before the SDK is told to stop.
            this.listener.onAdEnded(true);
        }

        this.sdk.YuMeSDK_StopAd();
    }
}
