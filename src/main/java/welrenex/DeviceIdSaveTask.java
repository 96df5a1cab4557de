package welrenex;

/**
 * String.valueOf turns a null id into the text "null" before it is stored.
 */
final class DeviceIdSaveTask implements Runnable {
	private AdClientSettings settings;
	private String deviceId;
	
	DeviceIdSaveTask(AdClientSettings settings2, String s) {
		settings = settings2;
		deviceId = s;
	}
	
	@Override
	public final void run() {
		try {
			settings.store.put("postitial-device-id", String.valueOf(deviceId));
		} catch (AdClientException e2) {
			AdClient.log.error("ERROR saving property", e2);
		}
	}
}
