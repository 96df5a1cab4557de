package welrenex;

/**
 * A step of the prefetch: gives the configuration that the prefetch works from.
 */
public abstract class ConfigStep {

    public abstract Object fetchConfig();
}
