/*
 * Runs a small script kept in a string map. evaluate splits the entry key's value on commas into
 * "KIND:id" entries, and for each entry not tagged STATEMENT, executeStatement runs the text
 * stored under "EXPRESSION:id". It resolves ${name} placeholders, splits on the delimiter and
 * dispatches on the first field; IF and RANDOM run another numbered expression by calling
 * themselves. All commands read and write one shared variables map, so later statements see
 * earlier results, and evaluate returns that map. EXTRACT uses extractValues and parseJsonValue to
 * pull text out of strings, HTML and JSON.
 */
package welrenex;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpressionInterpreter {
    private static final Logger log = LoggerFactory.getLogger(ExpressionInterpreter.class);
    // A sign, digits and at most one dot, with at least one digit: what parseFloat reads.
    private static final String NUMBER_PATTERN = "^[-+]?(?=\\.?[0-9])[0-9]*\\.?[0-9]*$";

    /**
     * Copy of the constructor's map. Every statement reads and writes this copy and evaluate
     * returns it, so the caller's map stays unchanged.
     */
    private final Map<String, String> variables;
    private final String entryKey;
    /**
     * Passed to String.split, so it is a regular expression: "|" or "." must be escaped to split
     * literally.
     */
    private final String delimiter;

    public ExpressionInterpreter(String entryKey, Map<String, String> variables, String delimiter) {
        this.delimiter = delimiter;
        this.variables = new HashMap<String, String>(variables);
        this.entryKey = entryKey;
    }

    /**
     * Placeholders are resolved before the split, so a value holding the delimiter adds fields and
     * shifts every position read below. With no EXPRESSION entry for the id, code is null and
     * split throws NullPointerException. Nothing here catches that, or the
     * ArrayIndexOutOfBoundsException from a missing field.
     */
    private void executeStatement(Integer statementId, Map<String, String> variables) {
        String code = variables.get("EXPRESSION:" + statementId);
        code = PlaceholderResolver.resolvePlaceholders(code, variables);
        String[] statements = code.split(delimiter);

        if (statements.length < 0) return;
        // IF fields are the condition, such as "5>=3", then the true and false targets. A target
        // is read as the integer after its first colon, so "STATEMENT:12" gives 12.
        if ("IF".equals(statements[0])) {
            log.debug("split " + StringUtil.join(statements, ","));
            // Two-character operators are tried before their one-character prefixes, because
            // splitting "5>=3" on ">" would leave "=3", which parseFloat rejects. A condition
            // holding "<" or ">" anywhere, even inside a resolved value, is taken by these four
            // branches before "==" and "!=" are tried. These branches throw NumberFormatException
            // for a non-numeric side.
            if (statements[1].contains(">=")) {
                String[] bothSides = statements[1].split(">=");
                if (Float.parseFloat(bothSides[0]) >= Float.parseFloat(bothSides[1])) {
                    statementId = Integer.parseInt(statements[2].split(":")[1]);
                } else {
                    statementId = Integer.parseInt(statements[3].split(":")[1]);
                }
            } else if (statements[1].contains("<=")) {
                String[] bothSides = statements[1].split("<=");
                if (Float.parseFloat(bothSides[0]) <= Float.parseFloat(bothSides[1])) {
                    statementId = Integer.parseInt(statements[2].split(":")[1]);
                } else {
                    statementId = Integer.parseInt(statements[3].split(":")[1]);
                }
            } else if (statements[1].contains(">")) {
                String[] bothSides = statements[1].split(">");
                if (Float.parseFloat(bothSides[0]) > Float.parseFloat(bothSides[1])) {
                    statementId = Integer.parseInt(statements[2].split(":")[1]);
                } else {
                    statementId = Integer.parseInt(statements[3].split(":")[1]);
                }
            } else if (statements[1].contains("<")) {
                String[] bothSides = statements[1].split("<");
                if (Float.parseFloat(bothSides[0]) < Float.parseFloat(bothSides[1])) {
                    statementId = Integer.parseInt(statements[2].split(":")[1]);
                } else {
                    statementId = Integer.parseInt(statements[3].split(":")[1]);
                }
            } else if (statements[1].contains("==")) {
                // The -1 limit keeps an empty side, so "abc==" compares "abc" with "" rather than
                // yielding a one-element array.
                String[] bothSides = statements[1].split("==", -1);
                // Non-numeric sides are compared as case-sensitive text, so "ad==ad" takes the
                // true target and "ad==AD" the false one.
                if (compare(bothSides, NUMBER_PATTERN) == 0) {
                    statementId = Integer.parseInt(statements[2].split(":")[1]);
                } else {
                    statementId = Integer.parseInt(statements[3].split(":")[1]);
                }
            } else if (statements[1].contains("!=")) {
                String[] bothSides = statements[1].split("!=", -1);
                Pattern numberPattern = Pattern.compile(NUMBER_PATTERN);
                // NUMBER_PATTERN is anchored at both ends, so find succeeds only when a whole side
                // is a number. Here sides judged equal go to the false target in statements[3],
                // and differing sides go to statements[2].
                if (numberPattern.matcher(bothSides[0]).find() && numberPattern.matcher(bothSides[1]).find()) {
                    // numeric sides only count as equal when both value and text match
                    if (Float.parseFloat(bothSides[0]) == Float.parseFloat(bothSides[1]) && bothSides[0].equals(bothSides[1])) {
                        statementId = Integer.parseInt(statements[3].split(":")[1]);
                    } else {
                        statementId = Integer.parseInt(statements[2].split(":")[1]);
                    }
                } else if (bothSides[0].equals(bothSides[1])) {
                    statementId = Integer.parseInt(statements[3].split(":")[1]);
                } else {
                    statementId = Integer.parseInt(statements[2].split(":")[1]);
                }
            } else {
                return;
            }
            executeStatement(statementId, variables);
        } else if ("ASSIGN".equals(statements[0])) {
            String key = statements[1];
            // The stored value gets a second placeholder pass, which expands any ${...} text the
            // first pass brought in from variable values. A value containing "STATEMENT:" stores
            // an empty string instead, after the text between its first and second colon is parsed
            // as an integer.
            if (!statements[2].contains("STATEMENT:")) {
                variables.put(key, PlaceholderResolver.resolvePlaceholders(statements[2], variables));
            } else {
                Integer.parseInt(statements[2].split(":")[1]);
                variables.put(key, "");
            }
        } else if ("EXTRACT".equals(statements[0])) {
            // Fields are output key, expression, prefix regex, suffix regex, input text, default,
            // override, prefix offset and suffix offset, and both offsets must be integers. The
            // input is this field's own text after resolution, so a variable reaches it only
            // through a ${name} placeholder.
            extractValues(statements[1], statements[2], statements[3], statements[4], statements[5], statements[6],
                    statements[7], Integer.parseInt(statements[8]), Integer.parseInt(statements[9]), variables);
        } else if ("REPLACE".equals(statements[0])) {
            String key = statements[1];
            String stringToModify = variables.get(key);
            // Both arguments follow String.replaceAll rules: a regex, and a replacement in which
            // "$" and "\" are special. An absent variable stays absent.
            if (stringToModify != null) {
                variables.put(key, stringToModify.replaceAll(statements[2], statements[3]));
            }
        } else if ("RANDOM".equals(statements[0])) {
            // (int)(max * Math.random()) gives 0 to max-1, and only a result of exactly 1 runs the
            // statements[2] target; every other result runs statements[3]. With max 2 each target
            // has about even odds, and with max 10 the statements[2] target runs about one time in
            // ten.
            int max = Integer.parseInt(statements[1]);
            int randomInt = (int)(max * Math.random());
            if (randomInt != 1) {
                executeStatement(Integer.parseInt(statements[3].split(":")[1]), variables);
            } else {
                executeStatement(Integer.parseInt(statements[2].split(":")[1]), variables);
            }
        } else if ("RANDOM_VALUE".equals(statements[0])) {
            // Stores a whole number from 0 to max-1 as text: max 6 gives "0" to "5", and max 0 or
            // 1 always gives "0".
            int max = Integer.parseInt(statements[1]);
            int randomInt = (int)(max * Math.random());
            variables.put(statements[2], String.valueOf(randomInt));
        } else if ("UNESCAPE".equals(statements[0])) {
            String key = statements[1];
            String textToUnescape = variables.get(key);

            if (textToUnescape != null) {
                String newString = unescapeJava(textToUnescape);
                variables.put(key, newString);
            }
        } else if ("ENCODE_64".equals(statements[0])) {
            String key = statements[1];
            String stringToEncode = variables.get(key);
            if (stringToEncode != null) {
                String encoded = Base64Codec.encode(stringToEncode);
                variables.put(key, encoded);
            }
        } else if ("DECODE_64".equals(statements[0])) {
            String key = statements[1];
            String stringToDecode = variables.get(key);
            if (stringToDecode != null) {
                String decoded = Base64Codec.decode(stringToDecode);
                variables.put(key, decoded);
            }
        } else if ("ENCODE_URL".equals(statements[0])) {
            String key = statements[1];
            String valueToEncode = variables.get(key);
            if (valueToEncode != null) {
                String encodedValue = "";
                try {
                    // Form encoding turns a space into "+" and reserved characters into %XX of
                    // their UTF-8 bytes, so "a b&c" becomes "a+b%26c".
                    encodedValue = URLEncoder.encode(valueToEncode, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                variables.put(key, encodedValue);
            }
        } else if ("DECODE_URL".equals(statements[0])) {
            String key = statements[1];
            String valueToDecode = variables.get(key);
            if (valueToDecode != null) {
                String decodedValue = "";
                try {
                    // Decoding turns "+" into a space and %XX runs into UTF-8 characters. A
                    // malformed % sequence throws IllegalArgumentException, which is not caught
                    // here.
                    decodedValue = URLDecoder.decode(valueToDecode, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                variables.put(key, decodedValue);
            }
        }
        else if ("SHA1_HASH".equals(statements[0])) {

            // Hashes the field's literal text, so a variable's value is hashed only through a
            // ${name} placeholder. The stored digest is 40 lowercase hex characters, or empty if
            // the digest could not be created.
            variables.put(statements[1], sha1Hex(statements[2]));

        } else if ("XOR".equals(statements[0])) {

            String key = statements[1];

            // Key, value and result are converted between bytes and text with the platform default
            // charset, so the stored text depends on that charset.
            byte[] keyBytes = statements[2].getBytes();
            String valueToBeEncoded = statements[3];

            String encoded = new String(XorCipher.xor(valueToBeEncoded.getBytes(), keyBytes));

            variables.put(key, encoded);

        } else if ("XOR_DECODE".equals(statements[0])) {

            String key = statements[1];
            String encodedPair = statements[2];
            String encodedValue = statements[3];

            // xorDecode receives the value field (statements[3]) first and the key field
            // (statements[2]) second.
            String decodedResult = XorCipher.xorDecode(encodedValue, encodedPair);

            variables.put(key, decodedResult);

        }

    }

    /**
     * Hashes the input's default-charset bytes and returns the digest as lowercase hex. Any
     * exception is logged and the hex built so far is returned, which is empty if getInstance
     * fails.
     */
    private static String sha1Hex(String input) {
        StringBuffer hexString = new StringBuffer();

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] hash = md.digest(input.getBytes());

            for (int i = 0; i < hash.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, which
                // keeps a leading zero: byte 0x0a gives 266, then "10a", then "0a".
                hexString.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
            }

        } catch (Exception e) {
            log.error("sha1 hash failed: " + e);
        }

        return hexString.toString();
    }

    private static String unescapeJava(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\') {
                char nextChar = (i == s.length() - 1) ? '\\' : s.charAt(i + 1);
                // Octal escape?
                if (nextChar >= '0' && nextChar <= '7') {
                    // Octal digits are taken greedily, up to three, so "\101" gives 'A' (65) and
                    // "\7" gives the character with code 7.
                    String code = "" + nextChar;
                    i++;
                    if ((i < s.length() - 1) && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '7') {
                        code += s.charAt(i + 1);
                        i++;
                        if ((i < s.length() - 1) && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '7') {
                            code += s.charAt(i + 1);
                            i++;
                        }
                    }
                    ch = (char) Integer.parseInt(code, 8);
                } else {
                    switch (nextChar) {
                        case '\\':
                            ch = '\\';
                            break;
                        case 'b':
                            ch = '\b';
                            break;
                        case 'f':
                            ch = '\f';
                            break;
                        case 'n':
                            ch = '\n';
                            break;
                        case 'r':
                            ch = '\r';
                            break;
                        case 't':
                            ch = '\t';
                            break;
                        case '\"':
                            ch = '\"';
                            break;
                        case '\'':
                            ch = '\'';
                            break;
                        case 'u': {
                            if (i >= (s.length() - 5)) {
                                ch = 'u';
                                break;
                            }
                            char ch1 = s.charAt(i + 2);
                            char ch2 = s.charAt(i + 3);
                            char ch3 = s.charAt(i + 4);
                            // i lands on the fourth hex digit. continue skips the shared i++ and
                            // append below, because the character has already been added.
                            i += 5;
                            sb.append(Character.toChars(Integer.parseInt("" + ch1 + ch2 + ch3 + s.charAt(i), 16)));
                            continue;
                        }
                    }
                    i++;
                }
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Extracts a value from the input string (whole string, HTML element, JSON path or regex match)
     * and stores it under the output key.
     */
    private void extractValues(String outputKey, String expression, String prefixRegex, String suffixRegex,
                               String exprInput, String defaultValue, String overrideValue, int prefixOffset,
                               int suffixOffset, Map<String, String> variables) {
        String inputString = exprInput;
        boolean listAll = false;

        // The marker is removed wherever it appears. It makes the regex mode keep every match and
        // the JSON mode keep every element of a final array, joined by "__DELIMITER__".
        if (expression.startsWith("__LIST_ALL__")) {
            listAll = true;
            expression = expression.replace("__LIST_ALL__", "");
        }

        // Branch order matters: blank input fails the HTML_ELEMENT and JSON tests, so such an
        // expression falls through to the last branch. There it is used as a regular expression
        // after the default is stored.
        if (expression.equals("<WHOLE_STRING>")) {
            variables.put(outputKey, inputString);
        } else if (expression.startsWith("HTML_ELEMENT") && !inputString.trim().equals("")) {
            // The regex is the text between the first and second colon, so it cannot contain a
            // colon.
            String regex = expression.split(":")[1];

            Pattern pattern = Pattern.compile(regex);
            Matcher m = pattern.matcher(inputString);

            if (m.find()) {
                int start = m.start();
                int end = m.end();

                // Widens the match to its enclosing tag: back to the nearest '<' (or index 0) and
                // forward to the nearest '>' (or the last index). For "<a href=x>link</a>" and
                // regex "href", the match 3..7 widens to 0..9 and "<a href=x>" is stored. Without
                // a match the output is left unchanged.
                while (start != 0 && inputString.charAt(start) != '<') {
                    start--;
                }
                while (end < inputString.length() - 1 && inputString.charAt(end) != '>') {
                    end++;
                }

                variables.put(outputKey, inputString.substring(start, Math.min(end + 1, inputString.length())));
            }
        } else if (expression.startsWith("JSON") && !inputString.trim().equals("")) {
            try {

                // Splitting on colons turns "JSON:type!ad:url" into the path segments that follow
                // the leading JSON, so a key or filter value cannot contain a colon.
                String[] splitJSON = expression.split(":");

                Pattern pattern = Pattern.compile("[0-9]{1,}");

                JsonObject topLevelObj = new JsonObject(inputString);

                int position = 1;

                parseJsonValue(listAll, outputKey, getLeftPart(splitJSON, position), getRightPart(splitJSON, position), position, splitJSON, topLevelObj, pattern, variables);

            } catch (JsonException e) {
                log.error("ERROR parsing json:", e);
            }
        } else if (expression.equals("")) {
            variables.put(outputKey, defaultValue);
        } else {
            String regex = expression;

            Pattern pattern = Pattern.compile(regex);
            Matcher m = pattern.matcher(inputString);

            List<String> matches = new ArrayList<String>();
            variables.put(outputKey, defaultValue);

            while (m.find()) {
                String returnedString = inputString.substring(m.start(), m.end());

                // A non-empty override is stored whenever a match exists, and the match text is
                // ignored. List-all lists the override once per match.
                if (!overrideValue.equals("")) {
                    variables.put(outputKey, overrideValue);
                    matches.add(overrideValue);
                    continue;
                }

                // The prefix cut keeps the text after the first prefix match, shifted by
                // prefixOffset. The suffix is then sought in what remains, and the text before it
                // is kept, shifted by suffixOffset. For the match "id=42;" with prefix "id=",
                // suffix ";" and offsets 0, this gives "42;" and then "42". An offset that lands
                // outside the text throws StringIndexOutOfBoundsException.
                if (!prefixRegex.equals("")) {
                    Matcher prefixMatcher = Pattern.compile(prefixRegex).matcher(returnedString);
                    if (prefixMatcher.find()) {
                        returnedString = returnedString.substring(prefixMatcher.end() + prefixOffset, returnedString.length());
                    }
                }

                if (!suffixRegex.equals("")) {
                    Matcher suffixMatcher = Pattern.compile(suffixRegex).matcher(returnedString);
                    if (suffixMatcher.find()) {
                        returnedString = returnedString.substring(0, suffixMatcher.start() + suffixOffset);
                    }
                }

                variables.put(outputKey, returnedString);
                matches.add(returnedString);

                if (!listAll) {
                    // We've found a match and are not listing all matches
                    variables.put(outputKey, returnedString);
                    break;
                }
            }

            // The joined list replaces the default even when nothing matched.
            if (listAll) {
                variables.put(outputKey, StringUtil.join(matches, "__DELIMITER__"));
            }
        }

    }

    /**
     * Walks one path segment per call, starting at position 1. leftPart picks a member of a
     * JsonObject or, when all digits, an element of a JsonArray; a non-digit segment leaves the
     * array itself selected. If rightPart equals the picked value's text ignoring case, the next
     * segment is read from the same containing object. So for "type!ad:url", when type reads ad,
     * url is read beside it. Otherwise, including when rightPart does not match, the walk descends
     * into the picked value. At the last segment the value's text is stored.
     */
    private void parseJsonValue(boolean listAll, String outputKey, String leftPart, String rightPart, int position, String[] splitJSON, Object object, Pattern pattern, Map<String, String> variables) {

        try {
            // Kept because a matched rightPart continues from this object, re-parsed from its
            // text, rather than from the picked value.
            String containingObject = object.toString();

            log.debug("jsonParseLogic");

            if (object instanceof JsonObject) {
                JsonObject obj = (JsonObject) object;
                object = obj.get(leftPart);
            } else if (object instanceof JsonArray) {
                JsonArray arrayObj = (JsonArray) object;

                Matcher m = pattern.matcher(leftPart);
                if (m.matches()) {
                    object = arrayObj.get(Integer.parseInt(leftPart));
                }
            } else {
                object = null;
                log.debug("sams Couldn't locate that json");
            }

            if (object != null && rightPart != null && rightPart.equalsIgnoreCase(object.toString()) && position < splitJSON.length - 1) {
                log.debug("sams passedInValue.equalsIgnoreCase: " + object.toString());

                ++position;
                parseJsonValue(listAll, outputKey, getLeftPart(splitJSON, position), getRightPart(splitJSON, position), position, splitJSON, new JsonObject(containingObject), pattern, variables);

            } else if (position < splitJSON.length - 1) {
                log.debug("sams position < splitJSON.length - 1.  position = " + position + ".  object.toString() = " + object.toString());
                log.debug("sams containingObject = " + containingObject);
                log.debug("sams passedInKey = " + leftPart);
                log.debug("sams passedInValue = " + rightPart);

                ++position;
                parseJsonValue(listAll, outputKey, getLeftPart(splitJSON, position), getRightPart(splitJSON, position), position, splitJSON, object, pattern, variables);

            } else {
                log.debug("sams DONE.  position = " + position);

                if (listAll && object != null && object instanceof JsonArray) {

                    log.debug("was array");

                    JsonArray myArray = (JsonArray) object;
                    List<String> matches = new ArrayList<String>();

                    for (int i = 0; i < myArray.size(); i++) {
                        Object object1 = myArray.get(i);

                        log.debug("item " + object1.toString());

                        matches.add(object1.toString());
                    }

                    log.debug("final " + outputKey + StringUtil.join(matches, "__DELIMITER__"));
                    variables.put(outputKey, StringUtil.join(matches, "__DELIMITER__"));
                } else {
                    variables.put(outputKey, object.toString());
                }
            }
        } catch (JsonException e) {
            // Errors during the walk are logged at debug level and leave the output unchanged.
            log.debug("sams ERROR parsing json: " + e);
        }
    }

    /**
     * Returns the text between the first and second "!" of the segment, or null when there is no
     * "!". getLeftPart gives the text before the first "!", or the whole segment.
     */
    private static String getRightPart(String[] splitJSON, int position) {
        String part = splitJSON[position];

        if (part.contains("!")) {
            return part.split("!")[1];
        } else {
            return null;
        }
    }

    private static String getLeftPart(String[] splitJSON, int position) {
        String part = splitJSON[position];

        if (part.contains("!")) {
            return part.split("!")[0];
        } else {
            return part;
        }
    }

    /**
     * Returns 0 for equal sides and 1 otherwise. When both sides are whole numbers by the pattern,
     * equal float values or equal text count as equal, so "2==2.00" gives 0. Otherwise only exact,
     * case-sensitive text equality counts.
     */
    private static int compare(String[] bothSides, String pattern) {
        Matcher leftHandMatcher = Pattern.compile(pattern).matcher(bothSides[0]);
        Matcher rightHandMatcher = Pattern.compile(pattern).matcher(bothSides[1]);

        if (leftHandMatcher.find() && rightHandMatcher.find()) {
            if (Float.parseFloat(bothSides[0]) == Float.parseFloat(bothSides[1]) || bothSides[0].equals(bothSides[1])) {
                return 0;
            } else {
                return 1;
            }
        }

        if (bothSides[0].equals(bothSides[1])) {
            return 0;
        }
        return 1;
    }

    /**
     * Entries whose kind is STATEMENT are not run from here, though their id must still parse as
     * an integer; every other entry runs EXPRESSION:id in list order. Blank entries are skipped
     * and a missing entry key runs nothing. The returned map is the working copy itself, so
     * another call starts from the changed values.
     */
    public final Map<String, String> evaluate() {
        String expressions = variables.get(entryKey);
        List<String> statements = new ArrayList<String>();

        if (expressions != null) {
            String[] list = expressions.split(",");

            for (String string : list) {
                statements.add(string);
            }
        }

        for (String statement : statements) {
            if (!statement.trim().equals("")) {
                String[] temp = statement.split(":");

                if ("STATEMENT".equals(temp[0])) {
                    Integer.parseInt(temp[1]);
                } else {
                    executeStatement(Integer.parseInt(temp[1]), variables);
                }
            }
        }

        return variables;
    }
}
