/*
 * Writes the log-event-disabled flag under "postitial-logevent-disabled" as "true" or "false"; a
 * store failure is logged and not rethrown.
 */
package welrenex;

final class LogEventDisabledSaveTask implements Runnable {
	private AdClientSettings settings;
	private boolean value;

	LogEventDisabledSaveTask(AdClientSettings settings, boolean value) {
		this.settings = settings;
		this.value = value;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-logevent-disabled", String.valueOf(value));
		} catch (AdClientException e) {
			AdClient.log.error("ERROR saving property", e);
		}
	}
}
