/*
 * Writes the enabled flag under "postitial-ads-enabled" as "true" or "false"; a store failure is
 * logged and not rethrown.
 */
package welrenex;

final class AdsEnabledSaveTask implements Runnable {
	private AdClientSettings settings;
	private boolean value;
	
	AdsEnabledSaveTask(AdClientSettings settings, boolean value) {
		this.settings = settings;
		this.value = value;
	}
	
	@Override
	public final void run() {
		try {
			settings.store.put("postitial-ads-enabled", String.valueOf(value));
		} catch (AdClientException e) {
			AdClient.log.error("ERROR saving property", e);
		}
	}
}
