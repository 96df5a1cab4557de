package welrenex;

/**
 * Base of what the engine loads and shows ads for.
 */
public interface AdRequestBase {
}
