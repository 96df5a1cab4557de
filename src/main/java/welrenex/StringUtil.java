/*
 * Builds separator-joined strings; the array form wraps the array as a list and uses the Iterable
 * form.
 */
package welrenex;

import java.util.Arrays;

/**
 * Joins values with a separator.
 */
public final class StringUtil {

    public static String join(Iterable<?> values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            // The separator is written before a value only once the builder holds text, so [a, b,
            // c] with ", " gives "a, b, c".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            // StringBuilder writes a null value as the text null.
            sb.append(value);
        }
        return sb.toString();
    }

    public static String join(Object[] values, String separator) {
        return join(Arrays.asList(values), separator);
    }
}
