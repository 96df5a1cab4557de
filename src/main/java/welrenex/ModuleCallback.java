package welrenex;

/**
 * The configuration that a module loaded for a slot receives.
 */
public final class ModuleCallback implements AdConfig {

    private final ResultHolder<AdRequestParams> paramsSource = new ResultHolder<AdRequestParams>();

    public ModuleCallback(AdModuleLoader loader, AdRequestParams slot) {
        paramsSource.set(slot);
    }

    @Override
    public ResultHolder<AdRequestParams> getParamsSource() {
        return paramsSource;
    }
}
