package welrenex;

/**
 * Forwards network changes to the executor so the notifying thread does not block.
 */
final class NetworkChangeListener implements NetworkListener {
	final NetworkProvider provider;

	NetworkChangeListener(NetworkProvider np) {
		provider = np;
	}

	@Override
	public final void a(boolean isConnected) {
		AdContext2.log.debug("TIMINGLOGS: onNetworkChanged: " + isConnected);
		try {
			provider.executor.execute(new NetworkChangeNotifier(this));
		} catch (Throwable e) {
			AdContext2.log.error("ERROR:", e);
		}
	}
}
