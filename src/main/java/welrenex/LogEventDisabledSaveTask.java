package welrenex;

/**
 * Persists the flag as "true" or "false" under "postitial-logevent-disabled"; failures are only
 * logged.
 */
final class LogEventDisabledSaveTask implements Runnable {
	private AdClientSettings settings;
	private boolean value;

	LogEventDisabledSaveTask(AdClientSettings settings2, boolean b) {
		settings = settings2;
		value = b;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-logevent-disabled", String.valueOf(value));
		} catch (AdClientException e2) {
			AdClient.log.error("ERROR saving property", e2);
		}
	}
}
