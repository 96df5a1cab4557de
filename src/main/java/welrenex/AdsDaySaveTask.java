/*
 * Writes the ads-per-day count under "postitial-ads-day" as a decimal string, e.g. 5 becomes "5";
 * store errors are only logged.
 */
package welrenex;

final class AdsDaySaveTask implements Runnable {
	private AdClientSettings settings;
	private int adsDay;

	AdsDaySaveTask(AdClientSettings settings, int adsDay) {
		this.settings = settings;
		this.adsDay = adsDay;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-ads-day", String.valueOf(adsDay));
		} catch (AdClientException e) {
			AdClient.log.error("ERROR saving property", e);
		}
	}
}
