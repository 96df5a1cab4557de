/*
 * Lazily builds and drives a single SDK wrapper for one domain and config pair. init creates the
 * wrapper and passes it a callback that tears playback down if the SDK later reports that init
 * failed. The other methods forward activity, listener, show, dismiss and availability calls only
 * when a wrapper exists, and they log SDK exceptions instead of throwing them. The current
 * activity is kept here too, so one set before init reaches the wrapper once it is built.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.yume.android.sdk.YuMeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuMeAdManager {
    private static final Logger log = LoggerFactory.getLogger(YuMeAdManager.class);
    private final Context context;
    private final String configId;
    private final String domainId;
    private Activity activity;
    private boolean initDisabled;
    private YuMeSdkWrapper sdkWrapper;

    public YuMeAdManager(Context context, String configId, String domainId) {
        this.context = context;
        this.configId = configId;
        this.domainId = domainId;
    }

    public void dismissAd() {
        if (this.sdkWrapper != null) {
            try {
                this.sdkWrapper.dismiss();
            } catch (YuMeException e) {
                log.error("ERROR:", e);
            }
        }

    }

    public synchronized void setActivity(Activity activity) {
        this.activity = activity;
        if (this.sdkWrapper != null) {
            this.sdkWrapper.setActivity(activity);
        }

    }

    public synchronized void showAd(FrameLayout layout) {
        if (this.sdkWrapper != null) {
            this.sdkWrapper.showAd(layout);
        }

    }

    public synchronized void setListener(YuMeAdManager.AdListener listener) {
        if (this.sdkWrapper != null) {
            this.sdkWrapper.setListener(listener);
        }

    }

    /**
     * Returns false when there is no wrapper or the SDK throws; auto is passed to the wrapper
     * unchanged.
     */
    public synchronized boolean isAdAvailable(boolean auto) {
        if (this.sdkWrapper != null) {
            try {
                return this.sdkWrapper.isAdAvailable(auto);
            } catch (YuMeException e) {
                log.error("ERROR:", e);
            }
        }

        return false;
    }

    public synchronized void init() {
        if (this.sdkWrapper == null && !this.initDisabled) {
            try {
                // This callback runs when the SDK reports INIT_FAILED after construction. destroy
                // stops the ad but leaves sdkWrapper set, so later init calls do not rebuild it.
                this.sdkWrapper = new YuMeSdkWrapper(this.context, this.domainId, this.configId, new Callback<Void, Void>() {
                    @Override
                    public Void call(Void aVoid) {
                        YuMeAdManager.log.debug("INIT FAILED DISABLING");
                        YuMeAdManager.this.destroy();
                        return null;
                    }
                });
                if (this.activity != null) {
                    this.sdkWrapper.setActivity(this.activity);
                }
            } catch (UnsupportedApiException e) {
                log.error("ERROR:", e);
                // An unsupported API level cannot change, so init is switched off for good; the
                // other two failures leave sdkWrapper null, and the next init tries again.
                this.initDisabled = true;
            } catch (YuMeException e) {
                log.error("ERROR:", e);
            } catch (InitFailedException e) {
                log.error("ERROR:", e);
            }
        }

    }

    public synchronized void destroy() {
        if (this.sdkWrapper != null) {
            try {
                // The activity is cleared on the wrapper before stopping, while the activity field
                // here keeps its value.
                this.sdkWrapper.setActivity(null);
                this.sdkWrapper.stop();
            } catch (YuMeException e) {
                log.error("ERROR:", e);
            }
        }

    }

    public synchronized void clearActivity() {
        this.activity = null;
        if (this.sdkWrapper != null) {
            this.sdkWrapper.setActivity(null);
        }

    }

    public interface AdListener {
        void onAdPlaying();

        void onAdEnded(boolean stopped);

        void onAdClicked();
    }
}
