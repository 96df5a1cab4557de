/*
 * Runnable that calls AdEngine.loadInternal with the stored engine and request, logging any
 * Throwable instead of letting it escape run().
 */
package welrenex;

import com.welrenex.postitial.AdEngine;

public final class AdEngineLoadTask implements Runnable {
	private AdEngine engine;
	private AdRequest2 request;
	
	public AdEngineLoadTask(AdEngine engine, AdRequest2 request) {
		this.engine = engine;
		this.request = request;
	}

	@Override
	public final void run() {
		AdEngine.log().debug("running adClient loadInternal");
		try {
			AdEngine.loadInternal(engine, request);
		} catch (Throwable t) {
			AdEngine.log().error("ERROR:", t);
		}
	}
}
