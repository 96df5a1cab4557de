/*
 * Writes the ad type list as JSON under the key the AdClientSettings constructor reads back; a
 * conversion or store failure is logged, not rethrown.
 */
package welrenex;

import java.util.List;

final class AdTypesSaveTask implements Runnable {
	private AdClientSettings settings;
	private List adTypes;

	AdTypesSaveTask(AdClientSettings settings, List adTypes) {
		this.settings = settings;
		this.adTypes = adTypes;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("ad-client-state-machine-named-types", AdTypeJsonConverter.toJson(adTypes));
			AdClient.log.debug("SAVED NAMED TYPES SUCCESS");
		} catch (AdClientException e) {
			AdClient.log.error("ERROR saving propery", e);
		}
	}
}
