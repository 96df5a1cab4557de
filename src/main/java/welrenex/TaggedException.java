/*
 * BaseException with tags; the two-argument constructor sends an empty string as BaseException's
 * second argument and passes tag as the third.
 */
package welrenex;

public class TaggedException extends BaseException {
	public TaggedException(String str, String tag) {
		super(str, "", tag);
	}
	
	public TaggedException(String str, String tag, String throwingTag) {
		super(str, tag, throwingTag);
	}
}
