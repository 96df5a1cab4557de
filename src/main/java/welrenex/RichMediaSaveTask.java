/*
 * Writes the rich media flag under "postitial-rich-media-enable" as "true" or "false"; a store
 * failure is logged and not rethrown.
 */
package welrenex;

final class RichMediaSaveTask implements Runnable {
	private AdClientSettings settings;
	private boolean value;

	RichMediaSaveTask(AdClientSettings settings, boolean value) {
		this.settings = settings;
		this.value = value;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-rich-media-enable", String.valueOf(value));
		} catch (AdClientException e) {
			AdClient.log.error("ERROR saving property", e);
		}
	}

}
