package welrenex;

public final class AdDisplayChooser {

	private final FrequencyCapper frequencyCapper;
	
	private final AdContext deviceInfo;
	
	public AdDisplayChooser(AdContext deviceInfo, FrequencyCapper frequencyCapper) {
		this.frequencyCapper = frequencyCapper;
		this.deviceInfo = deviceInfo;
	}

	/**
	 * Returns ThrottledAd only when capping is enabled, the event is an exit, interstitial or
	 * banner, and no impressions remain. Every other case, including other event types, returns
	 * DirectAd.
	 */
	public final AdPresentation chooseDisplayMode(AdEventType type) {
		AdPresentation ret;
		if (deviceInfo.isCappingEnabled()) {
			boolean throttled = false;
			switch (type) {
			case AFTER_EXIT_BACK:
			case AFTER_EXIT_HOME:
			case INTERSTITIAL:
				if (frequencyCapper.remainingImpressions() == 0L) {
					throttled = true;
				}
				break;
			case BANNER:
				if (frequencyCapper.remainingImpressions() == 0L) {
					throttled = true;
				}
				break;
			default:
				break;
			}
			if (throttled) {
				ret = new ThrottledAd();
			} else {
				ret = new DirectAd();
			}
		} else {
			ret = new DirectAd();
		}
		return ret;
	}
	
}
