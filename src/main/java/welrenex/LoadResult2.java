package welrenex;

/**
 * What a load ends with: a loaded ad, a skip, or no ad.
 */
public abstract class LoadResult2 {
}
