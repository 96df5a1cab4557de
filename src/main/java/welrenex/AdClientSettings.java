/*
 * Keeps the ad client's settings in memory and persists each change. A setter updates its field
 * while holding the object lock, then hands a small save task to the executor so the store write
 * runs off the caller's thread; setRichMediaEnabled keeps no field and only queues its save. The
 * constructor restores the ad types from the JSON string stored under
 * "ad-client-state-machine-named-types", and setAdTypes rewrites that same key. All getters are
 * synchronized, and the map is only read or changed under that lock.
 */
package welrenex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public final class AdClientSettings {

	/**
	 * Keyed by String.valueOf(getPartnerAdSourceId()); on a duplicate key the later entry replaces the earlier one.
	 */
	private final Map<String, AdRequestParams> adTypesById = new HashMap<String, AdRequestParams>();

	private volatile int interval;
	private volatile int adsDay;
	private volatile boolean adsEnabled;
	private volatile String deviceId;
	private volatile boolean initialized;
	private volatile String configVersion;
	private volatile boolean logEventDisabled;
	private final AdTypeJsonConverter converter = new AdTypeJsonConverter();
	private final Executor executor;
	private volatile String assets;
	/**
	 * Package-visible so each save task can write through settings.store.
	 */
	final PropertyStore<String, Serializable> store;
	private volatile String homescreens;

	public AdClientSettings(boolean initialized, String configVersion, String deviceId, PropertyStore<String, Serializable> store, boolean enabled, int interval, int adsDay, boolean logEventDisabled, String assets, Executor executor, String homescreens, boolean richMediaEnabled) {
		// Every save task goes through this wrapper rather than the raw executor passed in.
		this.executor = new ExecutorWrapper(executor);
		this.logEventDisabled = logEventDisabled;
		this.interval = interval;
		this.adsDay = adsDay;
		this.adsEnabled = enabled;
		this.deviceId = deviceId;
		this.initialized = initialized;
		this.configVersion = configVersion;
		this.store = store;
		this.assets = assets;
		this.homescreens = homescreens;

		try {
			Serializable value = store.get("ad-client-state-machine-named-types");

			AdClient.log.debug("gotten types " + value);

			// Only a String value is parsed; a null or other stored type leaves the map empty and
			// initialized as passed in.
			if (value instanceof String) {
				List<AdRequestParams> types = converter.fromJson((String) value);
				for (int i = 0; i < types.size(); i++) {
					AdRequestParams curType = types.get(i);
					adTypesById.put(String.valueOf(curType.getPartnerAdSourceId()), curType);
				}
			}
		} catch (Throwable e) {
			// Any failure while reading or parsing, including an unchecked one, forces initialized
			// to false whatever the argument said, so isInitialized then reports false.
			AdClient.log.error("<AdClient><9>, ERROR mapping termination type:", e);
			this.initialized = false;
		}
	}

	/**
	 * Copies the map values into a new set so sorting never touches the live map.
	 */
	private synchronized Set<AdRequestParams> snapshotAdTypes() {
		return new HashSet<AdRequestParams>(adTypesById.values());
	}

	public final synchronized String getAssets() {
		return assets;
	}
	
	public final synchronized void setInterval(final int interval) {
		this.interval = interval;
		executor.execute(new IntervalSaveTask(this, interval));
	}

	public final synchronized void setAssets(String assets) {
		this.assets = assets;
		executor.execute(new AssetsSaveTask(this, assets));
	}
	
	/**
	 * Replaces all entries: the map is cleared first, so an empty collection leaves no ad types
	 * and saves an empty "types" array. Two entries with the same partner ad source id, e.g. 7 and
	 * 7, keep only the later one in the map, yet both go into the saved list.
	 */
	public final synchronized void setAdTypes(Collection<AdRequestParams> types) {
		adTypesById.clear();
		List<AdRequestParams> dup = new ArrayList<AdRequestParams>(types);
		for (int i = 0; i < dup.size(); i++) {
			AdRequestParams curType = dup.get(i);
			adTypesById.put(String.valueOf(curType.getPartnerAdSourceId()), curType);
		}

		// The task gets dup, a list copied at call time, so later changes to the caller's
		// collection do not alter what is written.
		executor.execute(new AdTypesSaveTask(this, dup));
	}

	public final synchronized void markInitialized(boolean newValue) {
		this.initialized = newValue;
		executor.execute(new InitializedSaveTask(this, newValue));
	}

	public final synchronized void setAdsDay(int adsDay) {
		this.adsDay = adsDay;
		executor.execute(new AdsDaySaveTask(this, adsDay));
	}

	public final synchronized void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
		executor.execute(new DeviceIdSaveTask(this, deviceId));
	}

	public final synchronized void setAdsEnabled(boolean adsEnabled) {
		this.adsEnabled = adsEnabled;
		executor.execute(new AdsEnabledSaveTask(this, adsEnabled));
	}

	public final synchronized boolean isInitialized() {
		return initialized;
	}

	public final synchronized String getDeviceId() {
		return deviceId;
	}

	public final synchronized void setConfigVersion(final String configVersion) {
		this.configVersion = configVersion;
		executor.execute(new ConfigVersionSaveTask(this, configVersion));
	}
	
	public final synchronized void setLogEventDisabled(boolean logEventDisabled) {
		this.logEventDisabled = logEventDisabled;
		executor.execute(new LogEventDisabledSaveTask(this, logEventDisabled));
	}
	
	/**
	 * Looks up by the string form of the partner ad source id, e.g. "7" for id 7; returns null
	 * when no entry has that key.
	 */
	public final synchronized AdRequestParams getAdType(String systemType) {
		return adTypesById.get(systemType);
	}

	public final synchronized String getConfigVersion() {
		return configVersion;
	}
	
	public final synchronized void setRichMediaEnabled(boolean richMediaEnabled) {
		executor.execute(new RichMediaSaveTask(this, richMediaEnabled));	
	}

	public final synchronized void setHomescreens(String homescreens) {
		this.homescreens = homescreens;
		executor.execute(new HomescreensSaveTask(this, homescreens));
	}

	public final synchronized boolean isAdsEnabled() {
		return adsEnabled;
	}

	/**
	 * Ascending by getPriority(); values 3, 1, 2 come out as 1, 2, 3.
	 */
	public final synchronized List<AdRequestParams> getSortedAdTypes() {
		// Sorts a copy and returns another new list, so the caller may change it freely; entries
		// with equal priority come out in the set's unspecified iteration order.
		ArrayList<AdRequestParams> types = new ArrayList<AdRequestParams>(snapshotAdTypes());
		Collections.sort(types, new PriorityComparator(this));
		return new ArrayList<AdRequestParams>(types);
	}
	
	public final synchronized int getInterval() {
		return interval;
	}
	
	public final synchronized int getAdsDay() {
		return adsDay;
	}

	public final synchronized boolean isLogEventDisabled() {
		return logEventDisabled;
	}
}
