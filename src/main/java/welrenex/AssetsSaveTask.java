/*
 * Writes the assets string unchanged under "postitial-assets" on the executor thread; a store
 * failure is logged and not rethrown.
 */
package welrenex;

final class AssetsSaveTask implements Runnable {
	private AdClientSettings settings;
	private String assets;

	AssetsSaveTask(AdClientSettings settings, String assets) {
		this.settings = settings;
		this.assets = assets;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-assets", assets);
		} catch (AdClientException e) {
			AdClient.log.error("ERROR saving property", e);
		}
	}
}
