package welrenex;

/**
 * Base type for how an ad is shown: ThrottledAd or DirectAd.
 */
public class AdPresentation {
	
}
