package welrenex;

import com.welrenex.postitial.loader.LoadedAd;

/**
 * Told when the request's loader ends: loaded when it holds a LoadedAd, else failed.
 */
public final class AdEngineSupport implements LoadCallback {

    private final AdEngineState state;

    public AdEngineSupport(AdEngineState state) {
        this.state = state;
    }

    @Override
    public void onComplete() {
        state.report(state.request.getLoader().peekLoadedAd() instanceof LoadedAd);
    }
}
