package welrenex;

/**
 * Result when a slot's chance roll skipped the load; it is stored like an ad.
 */
public class SkippedAd extends LoadResult2 {

	public SkippedAd() {
	}

}
