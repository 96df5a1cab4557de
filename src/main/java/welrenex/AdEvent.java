package welrenex;

/**
 * Told when its ad is shown and when it is closed.
 */
public interface AdEvent {

    void onAdShown();

    void onAdClosed();
}
