package welrenex;

/**
 * Converts a value to its stored form (encode) and back (decode).
 */
public interface Converter {

    Object encode(Object object) throws AdClientException;

    Object decode(Object object) throws AdClientException;
}
