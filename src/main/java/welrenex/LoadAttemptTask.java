package welrenex;

import com.welrenex.postitial.loader.LoadedAd;

import java.util.List;

/**
 * Uses one delay per attempt. A failed attempt reschedules itself with the remaining delays; an
 * empty list ends the load with NoAdResult.
 */
final class LoadAttemptTask implements Runnable {
	
	final LoadCallback callback;
	
	private AdLoader2 owner;
	private List<Integer> remainingDelays;
	
	LoadAttemptTask(AdLoader2 owner, List<Integer> remainingDelays, LoadCallback callback) {
		this.owner = owner;
		this.remainingDelays = remainingDelays;
		this.callback = callback;
	}

	@Override
	public final void run() {
		if (remainingDelays.size() > 0) {
			int currentDelay = remainingDelays.remove(0);
			try {
				
				// Polls every 100 ms until settings are ready. An interrupt here or during the
				// delay ends the task with no callback.
				while (!owner.settings.isInitialized()) {
					Thread.sleep(100);
				}
				if (owner.settings.isAdsEnabled()) {
				
					if (currentDelay > 0) {
						// Delays are in seconds: 5 -> 5000 ms.
						Thread.sleep(currentDelay * 1000);
					}
					
					LoadResult2 res = owner.attemptLoad();
					AdLoader2.log.debug("loadAttempt "+res);
					
					if (res instanceof LoadedAd || res instanceof SkippedAd) {
						if (res instanceof LoadedAd) {
							LoadedAd loaded = (LoadedAd)res;
							AdRequestParams slot = loaded.getSlot();
							if(loaded.getAd().expires()) {
								// Seconds to milliseconds, e.g. 300 -> 300000. Non-positive values
								// schedule no expiry.
								long ttlMillis = slot.getExpirySeconds() * 1000;
								owner.scheduleExpiry(ttlMillis);
							}
						}
						synchronized(owner) {
							owner.loadedAd = res;
						}
						owner.executor.execute(new LoadSucceededNotifier(this));
					} else {
						// With load()'s single-entry list, the retry finds no delays left and
						// reports NoAdResult.
						owner.startLoad(remainingDelays, callback);
					}
					
				} else {
					owner.failureListener.onLoadError();
					LoadResult2 res = new NoAdResult();
					synchronized(owner) {
						owner.loadedAd = res;
					}
					owner.executor.execute(new LoadFailedNotifier(this));
				}
				
			} catch (InterruptedException e) {
				AdLoader2.log.error("ERROR:",e);
			}
		} else {
			LoadResult2 result = new NoAdResult();
			synchronized (owner) {
				owner.loadedAd = result;
			}
			owner.executor.execute(new NoMoreAdsNotifier(this));
		}
	}

}
