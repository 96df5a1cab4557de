package welrenex;

/**
 * When an ad was loaded and who hears its impressions.
 */
public final class LoadedParams {

    private final long timestamp;
    private final ImpressionListener impressionListener;

    public LoadedParams(long timestamp, ImpressionListener impressionListener) {
        this.timestamp = timestamp;
        this.impressionListener = impressionListener;
    }

    public ImpressionListener getImpressionListener() {
        return impressionListener;
    }
}
