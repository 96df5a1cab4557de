/*
 * Load-error listener that moves the work onto AdEngine.callbackThreads, running a
 * CallbackRunnable that can reach this object's state and support fields; the engine argument is
 * not kept.
 */
package welrenex;

import com.welrenex.postitial.AdEngine;

public final class AdEngineCallback implements LoadErrorListener {

	final AdEngineState engineState;
	final AdEngineSupport engineSupport;

	public AdEngineCallback(AdEngine engine, AdEngineState state, AdEngineSupport support) {
		engineState = state;
		engineSupport = support;
	}

	@Override
	public final void onLoadError() {
		AdEngine.callbackThreads.execute(new CallbackRunnable(this));
	}
}
