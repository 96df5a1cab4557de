package welrenex;

/**
 * What a module is configured with: its params source gives the slot it loads for.
 */
public interface AdConfig {

    ResultHolder<?> getParamsSource();
}
