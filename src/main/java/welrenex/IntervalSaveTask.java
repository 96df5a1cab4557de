package welrenex;

/**
 * Persists the interval as decimal text, so 30 is stored as "30"; failures are only logged.
 */
final class IntervalSaveTask implements Runnable {
	private AdClientSettings settings;
	private int interval;

	IntervalSaveTask(AdClientSettings settings2, int i) {
		settings = settings2;
		interval = i;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-interval", String.valueOf(interval));
		} catch (AdClientException e2) {
			AdClient.log.error("ERROR saving property", e2);
		}
	}
}
