/*
 * Runs on the provider's executor and calls handleNetworkChange on the client reached through
 * listener.provider.
 */
package welrenex;

final class NetworkChangeNotifier implements Runnable {
	private NetworkChangeListener listener;

	NetworkChangeNotifier(NetworkChangeListener networkChangeListener) {
		listener = networkChangeListener;
	}

	@Override
	public final void run() {
		listener.provider.client.handleNetworkChange();
	}
}
