package welrenex;

import java.util.Base64;

/**
 * XOR of data with a repeating key, as the expression language's XOR and XOR_DECODE use it.
 */
public final class XorCipher {

    public static byte[] xor(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    /**
     * The value is the Base64 of XOR-ed bytes; the key is the text they were XOR-ed with.
     */
    public static String xorDecode(String encodedValue, String key) {
        return new String(xor(Base64.getDecoder().decode(encodedValue.trim()), key.getBytes()));
    }
}
