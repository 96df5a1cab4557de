package welrenex;

/**
 * Persists homescreens under "postitial-homescreens"; a store failure is logged and the in-memory
 * value stays.
 */
final class HomescreensSaveTask implements Runnable {
	private AdClientSettings settings;
	private String homescreens;

	HomescreensSaveTask(AdClientSettings settings2, String aNew) {
		settings = settings2;
		homescreens = aNew;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-homescreens", homescreens);
		} catch (AdClientException e2) {
			AdClient.log.error("ERROR saving property", e2);
		}
	}
}
