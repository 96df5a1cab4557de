package welrenex;

/**
 * Told when a load ends with an ad, a skip, or no ad.
 */
public interface LoadCallback {

	void onComplete();
	
}
