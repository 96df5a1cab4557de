package welrenex;

/**
 * Waits 5 s, then stops the client and queues a reload, but only if the client was running and
 * still is after the wait.
 */
final class DelayedRetryTask implements Runnable {
	final AdContext2 client;
	final Callback2 callback;
	
	DelayedRetryTask(AdContext2 adContext2, Callback2 c) {
		client = adContext2;
		callback = c;
	}
	
	@Override
	public final void run() {
		if (!client.running) {
			return;
		}
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			AdContext2.log.error("ERROR interrupted", e);
			if (callback != null) {
				callback.a(false);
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
