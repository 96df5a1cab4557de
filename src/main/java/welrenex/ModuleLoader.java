package welrenex;

/**
 * Base of the providers that load an ad module for a slot.
 */
public abstract class ModuleLoader implements AdSourceProvider {
}
