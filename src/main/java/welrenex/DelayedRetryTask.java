package welrenex;

/**
 * Waits 5 s, then stops the client and queues a reload, but only if the client was running and
 * still is after the wait.
 */
final class DelayedRetryTask implements Runnable {
	final AdClient client;
	final Callback callback;
	
	DelayedRetryTask(AdClient owner, Callback callback) {
		client = owner;
		this.callback = callback;
	}
	
	@Override
	public final void run() {
		if (!client.running) {
			return;
		}
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			AdClient.log.error("ERROR interrupted", e);
			if (callback != null) {
				callback.call(false);
			}
			return;
		}
		if (!client.running) {
			return;
		}
		// running is cleared only after stopInternal returns, just before the reload is queued.
		client.stopInternal(true);
		client.running = false;
		client.loadExecutor.execute(new ReloadTask(this));
	}
}
