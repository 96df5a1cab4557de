package welrenex;

/**
 * Persists the flag as "true" or "false" under "postitial-ads-enabled"; store failures are only
 * logged.
 */
final class AdsEnabledSaveTask implements Runnable {
	private AdClientSettings settings;
	private boolean value;
	
	AdsEnabledSaveTask(AdClientSettings settings2, boolean b2) {
		settings = settings2;
		value = b2;
	}
	
	@Override
	public final void run() {
		try {
			settings.store.put("postitial-ads-enabled", String.valueOf(value));
		} catch (AdClientException e2) {
			AdClient.log.error("ERROR saving property", e2);
		}
	}
}
