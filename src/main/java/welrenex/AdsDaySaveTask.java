package welrenex;

/**
 * Persists adsDay as decimal text under "postitial-ads-day"; failures are only logged.
 */
final class AdsDaySaveTask implements Runnable {
	private AdClientSettings settings;
	private int adsDay;

	AdsDaySaveTask(AdClientSettings settings2, int i) {
		settings = settings2;
		adsDay = i;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-ads-day", String.valueOf(adsDay));
		} catch (AdClientException e2) {
			AdClient.log.error("ERROR saving property", e2);
		}
	}
}
