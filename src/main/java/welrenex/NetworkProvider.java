/*
 * Creates one NetworkChangeListener on the first a() call and returns that same listener on later
 * calls until a(Object) clears it; the next a() then builds a new one.
 */
package welrenex;

import java.util.concurrent.ExecutorService;

final class NetworkProvider implements Provider {
	final AdClient client;
	private NetworkListener listener;
	final ExecutorService executor;

	NetworkProvider(AdClient client, ExecutorService executor) {
		this.client = client;
		this.executor = executor;
	}

	@Override
	public final Object a() {
		if (listener == null) {
			AdClient.log.debug("running provide network");
			listener = new NetworkChangeListener(this);
		}

		return listener;
	}

	@Override
	public final void a(Object o) {
		listener = null;
	}
}
