package welrenex;

/**
 * Switches for parts of the ad engine; disabled turns the YuMe video source off.
 */
public final class FeatureFlags {

    public static volatile boolean disabled;
}
