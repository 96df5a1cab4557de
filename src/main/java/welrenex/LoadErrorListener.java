package welrenex;

/**
 * Notified when attemptLoad catches a LoadException or ads are disabled.
 */
public interface LoadErrorListener {
	
	void onLoadError();
	
}
