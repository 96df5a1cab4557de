package welrenex;

/**
 * Persists the version string as given under "postitial-config-version"; failures are only logged.
 */
final class ConfigVersionSaveTask implements Runnable {
	private AdClientSettings settings;
	private String configVersion;

	ConfigVersionSaveTask(AdClientSettings settings2, String s) {
		settings = settings2;
		configVersion = s;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-config-version", configVersion);
		} catch (AdClientException e2) {
			AdClient.log.error("ERROR saving property", e2);
		}
	}
}
