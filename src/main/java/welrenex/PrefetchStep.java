package welrenex;

/**
 * Prefetch step whose configuration is the fetcher's settings assets.
 */
final class PrefetchStep extends ConfigStep {

	private AdFetcher fetcher;

	PrefetchStep(AdFetcher fetcher) {
		this.fetcher = fetcher;
	}
	
	@Override
	public final Object fetchConfig() {
		return fetcher.settings.getAssets();
	}
	
}
