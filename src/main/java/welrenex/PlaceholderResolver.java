/*
 * Replaces each ${name} in a string, where name has no whitespace, with the variable of that name.
 * Both are quoted, so regex characters in names or values stay literal. Null or empty input is
 * returned unchanged, and a name with no variable is logged and left in place.
 */
package welrenex;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceholderResolver {

    private static final Logger log = LoggerFactory.getLogger(PlaceholderResolver.class);

    public static String resolvePlaceholders(String resolveString, Map<String, String> variables) {
        if (resolveString == null) {
            return resolveString;
        } else if (resolveString.equals("")) {
            return resolveString;
        } else {
            // Names are gathered before any replacement. A ${...} brought in by a value is
            // expanded only if that name was also in the original text and is handled later, and
            // set order is unspecified.
            Set<String> autoPlaceholders = new HashSet<String>();
            Matcher m = Pattern.compile("\\$\\{[\\S]*?\\}").matcher(resolveString);

            while (m.find()) {
                String placeHolder = resolveString.substring(m.start() + 2, m.end() - 1);
                autoPlaceholders.add(placeHolder);
            }

            for (String placeHolderKey : autoPlaceholders) {
                String placeHolderMatch = "\\$\\{" + Pattern.quote(placeHolderKey) + "\\}";
                String newValue = variables.get(placeHolderKey);

                if (newValue != null) {
                    resolveString = resolveString.replaceAll(placeHolderMatch, Matcher.quoteReplacement(newValue));
                } else {
                    log.error("COULDN'T REPLACE FOR " + placeHolderMatch + " Because it was null");
                }

            }

            return resolveString;
        }
    }
}
