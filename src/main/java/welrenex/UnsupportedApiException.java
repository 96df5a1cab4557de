/*
 * Checked exception thrown when the device API level is below 16.
 */
package welrenex;

public class UnsupportedApiException extends Exception {

}
