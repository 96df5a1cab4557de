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
    private final AdContext adSource;
    private final Context context;

    public YuMeAdProvider(AdContext adSource, AdConfig config, ExecutorService executor) {
        this.adSource = adSource;
        this.config = config;
        // adSource must also be a ContextSource, or this cast throws ClassCastException.
        context = ((ContextSource) adSource).getContext();
        source = new YuMeAdSource(context, adSource, config);
    }

    /**
     * Static, so the activity goes to state shared by every YuMeAdSource rather than to this
     * provider.
     */
    public static void setActivity(Activity activity) {
        log.debug("YuMe setActivity");

        YuMeAdSource.setActivity(activity);
    }

    @Override
    public AdRequester getAdSource() {
        return source;
    }
}
