/*
 * Writes the homescreens string unchanged under "postitial-homescreens" on the executor thread; a
 * store failure is logged, not rethrown.
 */
package welrenex;

final class HomescreensSaveTask implements Runnable {
	private AdClientSettings settings;
	private String homescreens;

	HomescreensSaveTask(AdClientSettings settings, String homescreens) {
		this.settings = settings;
		this.homescreens = homescreens;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-homescreens", homescreens);
		} catch (AdClientException e) {
			AdClient.log.error("ERROR saving property", e);
		}
	}
}
