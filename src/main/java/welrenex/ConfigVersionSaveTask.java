/*
 * Writes the config version string unchanged under "postitial-config-version" on the executor
 * thread; a store failure is logged, not rethrown.
 */
package welrenex;

final class ConfigVersionSaveTask implements Runnable {
	private AdClientSettings settings;
	private String configVersion;

	ConfigVersionSaveTask(AdClientSettings settings, String configVersion) {
		this.settings = settings;
		this.configVersion = configVersion;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-config-version", configVersion);
		} catch (AdClientException e) {
			AdClient.log.error("ERROR saving property", e);
		}
	}
}
