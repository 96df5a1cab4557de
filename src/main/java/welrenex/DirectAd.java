package welrenex;

/**
 * Presentation chosen when the ad may be shown without throttling.
 */
public final class DirectAd extends AdPresentation {
	
}
