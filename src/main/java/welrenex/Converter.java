package welrenex;

/**
 * Converts a value to its stored form (encode) and back (decode).
 */
public interface Converter {

    Object encode(Object object) throws AdException2;

    Object decode(Object object) throws AdException2;
}
