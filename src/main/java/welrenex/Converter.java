package welrenex;

/**
 * Converts a value to its stored form (a) and back (b).
 */
public interface Converter {

    Object a(Object object) throws AdException2;

    Object b(Object object) throws AdException2;
}
