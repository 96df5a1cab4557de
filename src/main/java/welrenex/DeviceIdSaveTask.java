/*
 * Writes the device id under "postitial-device-id"; String.valueOf turns a null id into the text
 * "null". Store errors are only logged.
 */
package welrenex;

final class DeviceIdSaveTask implements Runnable {
	private AdClientSettings settings;
	private String deviceId;
	
	DeviceIdSaveTask(AdClientSettings settings, String deviceId) {
		this.settings = settings;
		this.deviceId = deviceId;
	}
	
	@Override
	public final void run() {
		try {
			settings.store.put("postitial-device-id", String.valueOf(deviceId));
		} catch (AdClientException e) {
			AdClient.log.error("ERROR saving property", e);
		}
	}
}
