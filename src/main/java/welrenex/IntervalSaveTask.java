/*
 * Writes the interval under "postitial-interval" as a decimal string, e.g. 30 becomes "30"; a
 * store failure is logged, not rethrown.
 */
package welrenex;

final class IntervalSaveTask implements Runnable {
	private AdClientSettings settings;
	private int interval;

	IntervalSaveTask(AdClientSettings settings, int interval) {
		this.settings = settings;
		this.interval = interval;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-interval", String.valueOf(interval));
		} catch (AdClientException e) {
			AdClient.log.error("ERROR saving property", e);
		}
	}
}
