/*
 * Writes the initialized flag under "postitial-initialized" as "true" or "false"; a store failure
 * is logged and not rethrown.
 */
package welrenex;

final class InitializedSaveTask implements Runnable {
	private AdClientSettings settings;
	private boolean value;
	
	InitializedSaveTask(AdClientSettings settings, boolean value) {
		this.settings = settings;
		this.value = value;
	}
	
	@Override
	public final void run() {
		try {
			settings.store.put("postitial-initialized", String.valueOf(value));
		} catch (AdClientException e) {
			AdClient.log.error("ERROR saving property", e);
		}
	}
}
