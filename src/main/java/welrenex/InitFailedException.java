/*
 * Checked exception thrown when the ad SDK's init call returns false.
 */
package welrenex;

public class InitFailedException extends Exception {

}
