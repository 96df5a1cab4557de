/*
 * Adapts the ad module interface to a YuMeAdSource built from the given ad context and config,
 * taking the Android context from the ad context itself.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuMeAdProvider implements AdModule {
    private static final Logger log = LoggerFactory.getLogger(YuMeAdProvider.class);
    private final YuMeAdSource source;
    private final AdConfig config;
    private final AdContext adContext;
    private final Context context;

    public YuMeAdProvider(AdContext adContext, AdConfig config, ExecutorService executor) {
        this.adContext = adContext;
        this.config = config;
        // adContext must also be a ContextSource, or this cast throws ClassCastException.
        context = ((ContextSource) adContext).getContext();
        source = new YuMeAdSource(context, adContext, config);
    }

    /**
     * Because this is static, it updates the activity shared by every YuMeAdSource, not just this
     * provider's.
     */
    public static void setActivity(Activity activity) {
        log.debug("YuMe setActivity");

        YuMeAdSource.setActivity(activity);
    }

    @Override
    public AdRequester getAdSource() {
        // The same source instance is returned on every call.
        return source;
    }
}
