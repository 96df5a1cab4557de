package welrenex;

/**
 * Marks that no ad could be loaded; hasAd() treats it as absent.
 */
public class NoAdResult extends LoadResult2 {
	
}
