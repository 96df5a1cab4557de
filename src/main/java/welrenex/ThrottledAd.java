package welrenex;

/**
 * Presentation chosen when capping leaves zero remaining impressions.
 */
public final class ThrottledAd extends AdPresentation {
	
}
