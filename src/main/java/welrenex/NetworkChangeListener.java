/*
 * On each connectivity change, logs the new state and queues a NetworkChangeNotifier on the
 * provider's executor; the flag is only logged, and a failed submission is logged.
 */
package welrenex;

final class NetworkChangeListener implements NetworkListener {
	final NetworkProvider provider;

	NetworkChangeListener(NetworkProvider provider) {
		this.provider = provider;
	}

	@Override
	public final void a(boolean isConnected) {
		AdClient.log.debug("TIMINGLOGS: onNetworkChanged: " + isConnected);
		try {
			provider.executor.execute(new NetworkChangeNotifier(this));
		} catch (Throwable e) {
			AdClient.log.error("ERROR:", e);
		}
	}
}
