package welrenex;

import java.util.List;
import java.util.Map;

/**
 * Runs one slot's request and always leaves a result on its owner.
 */
final class AdLoadTask implements Runnable {

	private ConcurrentAdLoad owner;
	private AdSourceProvider sourceProvider;
	private AdRequestParams slot;
	private Map params;
	
	AdLoadTask(ConcurrentAdLoad owner, AdSourceProvider sourceProvider, AdRequestParams slot, Map params) {
		this.owner = owner;
		this.sourceProvider = sourceProvider;
		this.slot = slot;
		this.params = params;
	}
	
	@Override
	public final void run() {
		try {
			final AdModule mod = (AdModule)sourceProvider.load(slot);
			final AdRequester requester = mod.getAdSource();
			List<Integer> types = slot.getAdTypes();
			if(types.size() > 0) {
				// Removes the first type from this load's copy of the slot's list, and fetchAd
				// removes the rest as fallbacks.
				Integer adType = types.remove(0);
				owner.result = AdFetcher.fetchAd(requester, adType, slot, types, params);
				ConcurrentAdLoad.log.info("ConcurrentAdLoad loaded ad 2 "+owner.result);
			}else {
				owner.result = new NoAdResult();
			}
		} catch (Throwable e) {
			ConcurrentAdLoad.log.error("ERROR", e);
			owner.result = new NoAdResult();
		}
	}
	
}
