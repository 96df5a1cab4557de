package welrenex;

import java.util.Map;

public abstract class LoadedAd2 implements AdLoader {
    private final Map<String, String> params;

    public LoadedAd2(Map<String, String> params) {
        this.params = params;
    }

    public final Map<String, String> getParams() {
        return this.params;
    }
}
