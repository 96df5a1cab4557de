package welrenex;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of the UTF-8 bytes of a text, and back.
 */
public final class Base64Codec {

    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String encoded) {
        return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    }
}
