/*
 * Exercises ExpressionInterpreter, which reads a comma-separated list of item names from one
 * variable, runs the statement stored under each, and returns the resulting variables, plus
 * PlaceholderResolver's substitution. run() and branch() build the input for most tests:
 * statements are stored as EXPRESSION:n, the first `items` of them are listed in RUN as NAME:n,
 * and fields are split with the separator regex "\\|". Statements past `items` run only when an IF
 * or RANDOM branch names them as X:n. The tests cover every statement kind the helpers feed in,
 * along with unset results, defaults and overrides.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpressionInterpreterTest {

    /**
     * Arguments alternate name and value: vars("N", "3") maps N to "3".
     */
    private static Map<String, String> vars(String... pairs) {
        Map<String, String> vars = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            vars.put(pairs[i], pairs[i + 1]);
        }
        return vars;
    }

    /** Stores the statements as EXPRESSION:1.. and runs the first ones, their fields split at "|". */
    private static Map<String, String> run(int items, Map<String, String> vars, String... statements) {
        List<String> run = new ArrayList<String>();
        for (int i = 0; i < statements.length; i++) {
            vars.put("EXPRESSION:" + (i + 1), statements[i]);
            if (i < items) {
                run.add("NAME:" + (i + 1));
            }
        }
        // For example run(1, vars, s1, s2, s3) stores all three statements but sets RUN to
        // "NAME:1", so s2 and s3 run only if s1 branches to them.
        vars.put("RUN", String.join(",", run));
        // The separator is a regex, which is why the pipe is escaped; a bare "|" would match the
        // empty string everywhere.
        return new ExpressionInterpreter("RUN", vars, "\\|").evaluate();
    }

    /** The branch that an IF on the condition takes: "yes", "no", or null for neither. */
    private static String branch(String condition) {
        // A true condition takes X:2 and a false one X:3. With N=3, "${N}>=3" becomes "3>=3",
        // which is true, so EXPRESSION:2 runs and R becomes "yes".
        return run(1, vars("N", "3"), "IF|" + condition + "|X:2|X:3", "ASSIGN|R|yes", "ASSIGN|R|no").get("R");
    }

    @Test
    public void ifFollowsEachOperator() {
        assertEquals("yes", branch("${N}>=3"));
        assertEquals("no", branch("2>=3"));
        assertEquals("yes", branch("3<=3"));
        assertEquals("no", branch("4<=3"));
        assertEquals("yes", branch("4>3"));
        assertEquals("no", branch("3>3"));
        assertEquals("yes", branch("2<3"));
        assertEquals("no", branch("3<3"));
        // "==": equal numbers or equal text
        assertEquals("yes", branch("1.0==1"));
        assertEquals("yes", branch("ab==ab"));
        assertEquals("no", branch("ab==ac"));
        // "!=": numbers must also match as text to count as equal
        assertEquals("yes", branch("a!=b"));
        assertEquals("no", branch("a!=a"));
        assertEquals("yes", branch("1.0!=1"));
        assertEquals("no", branch("1!=1"));
        // a side that is empty, a lone dot or a sign is no number: it equals only the same text
        assertEquals("no", branch("==3"));
        assertEquals("no", branch("3=="));
        assertEquals("yes", branch(".!=3"));
        assertEquals("no", branch("-!=-"));
        // "~" is no operator, so neither branch runs and R is never set.
        assertNull(branch("a~b"));
    }

    @Test
    public void assignAndTheOrderOfItems() {
        // RUN also holds a blank entry and STATEMENT:4; neither runs anything, since Z stays
        // unset, and only the NAME: items run, in the listed order.
        Map<String, String> in = vars("A", "${B}", "B", "b", "RUN", "NAME:1, ,STATEMENT:4,NAME:2,NAME:3");
        // The lazy regex "<-!.*?->" takes each whole marker, text inside included, as one
        // separator, so " any text " never reaches the fields.
        in.put("EXPRESSION:1", "ASSIGN<-!->X<-! any text ->${A}");
        in.put("EXPRESSION:2", "ASSIGN<-!->Y<-!->${X}!");
        // Assigning the text STATEMENT:4 stores an empty string and does not run EXPRESSION:4.
        in.put("EXPRESSION:3", "ASSIGN<-!->S<-!->STATEMENT:4");
        in.put("EXPRESSION:4", "ASSIGN<-!->Z<-!->never");

        Map<String, String> out = new ExpressionInterpreter("RUN", in, "<-!.*?->").evaluate();

        // X gets "${A}", which resolves to "${B}" and then to "b", so values are resolved again
        // after substitution.
        assertEquals("b", out.get("X"));
        assertEquals("b!", out.get("Y"));
        assertEquals("", out.get("S"));
        assertNull(out.get("Z"));
        // evaluate leaves the input map as it was; results appear only in the returned map.
        assertNull(in.get("X"));
    }

    @Test
    public void extractWholeStringHtmlElementAndDefault() {
        // EXTRACT fields, as these tests use them: result name, pattern, prefix, suffix, source
        // text, default, override, start offset, end offset.
        Map<String, String> out = run(5, vars("P", "<div><img id=\"ad\" src=\"a.png\"></div>"),
                "EXTRACT|ALL|<WHOLE_STRING>|||${P}|||0|0",
                "EXTRACT|LAST|HTML_ELEMENT:</div>|||${P}|||0|0",
                "EXTRACT|IMG|HTML_ELEMENT:id=\"ad\"|||${P}|||0|0",
                "EXTRACT|NONE|HTML_ELEMENT:id=\"zz\"|||${P}|||0|0",
                "EXTRACT|DEF||||${P}|fallback||0|0");

        assertEquals("<div><img id=\"ad\" src=\"a.png\"></div>", out.get("ALL"));
        // HTML_ELEMENT gives the whole tag that holds the given text, here the closing div tag.
        assertEquals("</div>", out.get("LAST"));
        assertEquals("<img id=\"ad\" src=\"a.png\">", out.get("IMG"));
        // With no match and an empty default, the name is left out of the result rather than set
        // to an empty string.
        assertFalse(out.containsKey("NONE"));
        assertEquals("fallback", out.get("DEF"));
    }

    @Test
    public void extractJsonPaths() {
        Map<String, String> out = run(4,
                vars("R", "{\"ads\":[{\"type\":\"banner\",\"id\":1},{\"type\":\"video\",\"id\":2}],\"tags\":[\"a\",\"b\"]}"),
                "EXTRACT|FIRST|JSON:ads:0:id|||${R}|||0|0",
                "EXTRACT|VIDEO|JSON:ads:1:type!VIDEO:id|||${R}|||0|0",
                "EXTRACT|TAGS|__LIST_ALL__JSON:tags|||${R}|||0|0",
                "EXTRACT|MISSING|JSON:nope|||${R}|||0|0");

        // Path steps split at ":" go through keys and array indexes: ads, then index 0, then id
        // gives 1.
        assertEquals("1", out.get("FIRST"));
        assertEquals("2", out.get("VIDEO"));
        // __LIST_ALL__ joins every value found, with __DELIMITER__ between them.
        assertEquals("a__DELIMITER__b", out.get("TAGS"));
        assertFalse(out.containsKey("MISSING"));
    }

    @Test
    public void extractRegexWithPrefixSuffixOffsetsDefaultOverrideAndListAll() {
        Map<String, String> out = run(5, vars("R", "x id=42; id=7;"),
                "EXTRACT|ID|id=\\d+;|id=|;|${R}|none||0|0",
                "EXTRACT|WIDE|id=\\d+;|id=|;|${R}|none||-1|1",
                "EXTRACT|NO|y=\\d+|||${R}|none||0|0",
                "EXTRACT|OVER|id=\\d+|||${R}|none|found|0|0",
                "EXTRACT|EACH|__LIST_ALL__id=\\d+;|id=|;|${R}|||0|0");

        // The pattern finds "id=42;", and the prefix "id=" and suffix ";" are removed, leaving
        // "42".
        assertEquals("42", out.get("ID"));
        // Offsets -1 and 1 widen the stripped "42" by one character on each side of the source, "x
        // id=42; id=7;", giving "=42;".
        assertEquals("=42;", out.get("WIDE"));
        assertEquals("none", out.get("NO"));
        // A found match is replaced by the override "found"; the default "none" is used only when
        // nothing matches, as NO shows.
        assertEquals("found", out.get("OVER"));
        // With __LIST_ALL__ both matches, 42 and 7, are extracted.
        assertEquals("42__DELIMITER__7", out.get("EACH"));
    }

    @Test
    public void replaceAndRandom() {
        // The replacement can use regex groups: "a-1" becomes "1a" and "b-2" becomes "2b".
        assertEquals("1a 2b", run(1, vars("U", "a-1 b-2"), "REPLACE|U|([a-z])-(\\d)|$2$1").get("U"));
        // With 1, RANDOM takes its second branch, "other", and RANDOM_VALUE|0 gives "0".
        assertEquals("other", run(1, vars(), "RANDOM|1|X:2|X:3", "ASSIGN|PICK|one", "ASSIGN|PICK|other").get("PICK"));
        assertEquals("0", run(1, vars(), "RANDOM_VALUE|0|V").get("V"));

        // One time in two, RANDOM|2 takes its first branch; RANDOM_VALUE|3 gives 0, 1 or 2.
        Set<String> picks = new HashSet<String>();
        Set<String> values = new HashSet<String>();
        // Over 200 runs, missing one of the three values has a chance near (2/3)^200, about 1e-35,
        // so the set assertions do not fail by chance.
        for (int i = 0; i < 200; i++) {
            picks.add(run(1, vars(), "RANDOM|2|X:2|X:3", "ASSIGN|PICK|one", "ASSIGN|PICK|other").get("PICK"));
            values.add(run(1, vars(), "RANDOM_VALUE|3|V").get("V"));
        }
        assertEquals(Set.of("one", "other"), picks);
        assertEquals(Set.of("0", "1", "2"), values);
    }

    @Test
    public void unescapeEncodingsAndReplaceSkipAbsentVariables() {
        Map<String, String> out = run(13,
                vars("E", "a\\n\\u0041\\101\\\\", "B", "h\u00e9llo", "U", "a b&c=\u00fc"),
                "UNESCAPE|E", "ENCODE_64|B", "ASSIGN|B64|${B}", "DECODE_64|B", "ENCODE_URL|U", "ASSIGN|URL|${U}", "DECODE_URL|U",
                "UNESCAPE|NONE", "ENCODE_64|NONE", "DECODE_64|NONE", "ENCODE_URL|NONE", "DECODE_URL|NONE", "REPLACE|NONE|a|b");

        assertEquals("a\nAA\\", out.get("E"));
        // "aMOp" encodes the bytes 68 C3 A9, that is h and the UTF-8 form of é, so ENCODE_64 works
        // on UTF-8 bytes.
        assertEquals("aMOpbGxv", out.get("B64"));
        assertEquals("h\u00e9llo", out.get("B"));
        // Form encoding: space becomes +, & becomes %26, = becomes %3D, and ü its UTF-8 bytes
        // %C3%BC.
        assertEquals("a+b%26c%3D%C3%BC", out.get("URL"));
        assertEquals("a b&c=\u00fc", out.get("U"));
        // None of the six statements on the absent NONE creates it.
        assertFalse(out.containsKey("NONE"));
    }

    @Test
    public void sha1HashAndXor() {
        Map<String, String> out = run(3, vars("K", "a"),
                "SHA1_HASH|H|abc", "XOR|X|${K}|AB", "XOR_DECODE|P|a|ICM=");

        // The SHA-1 of "abc" in lowercase hex.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", out.get("H"));
        // The one-character "a" is applied to each character of "AB": 0x61^0x41 is 0x20, a space,
        // and 0x61^0x42 is 0x23, "#".
        assertEquals(" #", out.get("X"));
        // "ICM=" decodes from Base64 to the bytes 0x20 0x23, and XOR with "a" gives back "AB".
        assertEquals("AB", out.get("P"));
    }

    @Test
    public void placeholderResolverReplacesKnownNamesLiterally() {
        Map<String, String> vars = vars("a", "$1\\x", "b", "B");

        // Values go in literally, so "$1\\x" is no group reference; an unknown name ${c} and ${a
        // b} with a space stay as written.
        assertEquals("$1\\x-$1\\x-B-${c}-${a b}", PlaceholderResolver.resolvePlaceholders("${a}-${a}-${b}-${c}-${a b}", vars));
        assertNull(PlaceholderResolver.resolvePlaceholders(null, vars));
        assertEquals("", PlaceholderResolver.resolvePlaceholders("", vars));
    }
}
