package welrenex;

/**
 * When in the app an ad is shown.
 */
public enum AdEventType {
    INTERSTITIAL,
    BANNER,
    AFTER_EXIT_BACK,
    AFTER_EXIT_HOME
}
