/*
 * Starts the client once: it returns early if the client is already running or still shutting
 * down.
 */
package welrenex;

final class StartupTask implements Runnable {
	private AdClient client;
	
	StartupTask(AdClient owner) {
		client = owner;
	}

	@Override
	public final void run() {
		if (client.running) {
			AdClient.log.debug("already running");
			return;
		}
		
		if (client.shuttingDown) {
			AdClient.log.debug("still shutting down");
			return;
		}
		// Set before the settings calls, so another StartupTask arriving meanwhile returns early.
		client.running = true;

		client.primarySettings.b(true);
		client.secondarySettings.b(true);

		client.primarySettings.a(true);
		client.secondarySettings.a(true);
		
		client.startInternal();
	}
}
