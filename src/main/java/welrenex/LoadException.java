package welrenex;

/**
 * Thrown when loading cannot begin; attemptLoad reports it and returns NoAdResult.
 */
public final class LoadException extends Exception {
	
	public LoadException(String reason) {
		super(reason);
	}
	
}
