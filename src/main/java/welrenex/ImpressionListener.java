/*
 * Callbacks around an ad impression: before it, after it, and when it ends.
 */
package welrenex;

public interface ImpressionListener {

    void onPreImpression(AdEventType ev);

    void onPostImpression(AdEventType ev);

    void onImpressionEnded(AdEventType ev);
}
