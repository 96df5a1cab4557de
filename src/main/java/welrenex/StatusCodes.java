/*
 * Holds integer result codes only: 1 means success, 2 means failure.
 */
package welrenex;

public final class StatusCodes {
	protected StatusCodes() {
	}

	public static final int SUCCESS = 1;
	
	public static final int FAILURE = 2;
}
