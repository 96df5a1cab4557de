package welrenex;

import com.welrenex.postitial.AdEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds at most one ad load. Once cancel() has run after a load started, load() throws and hasAd()
 * stays false.
 */
public class AdLoader2 {
	
	static final Logger log = LoggerFactory.getLogger(AdLoader2.class);
	
	volatile LoadResult2 loadedAd;
	
	private volatile Future<?> pendingLoad;
	
	private volatile boolean cancelled;
	
	private volatile Future<?> expiryTask;

	private final Map<String, String> extraParams;

	final AdClientSettings settings;

	private final FrequencyCapper frequencyCapper;

	private final AdContext deviceInfo;
	
	final ExecutorService executor;
	
	final LoadErrorListener failureListener;

	private final AdSourceProvider sourceProvider;

	public AdLoader2(
			AdContext deviceInfo,
			ExecutorService executor,
			LoadErrorListener failureListener,
			AdClientSettings settings,
			FrequencyCapper frequencyCapper,
			AdSourceProvider sourceProvider,
			Map<String, String> extraParams) {
		this.extraParams = extraParams;
		this.settings = settings;
		this.frequencyCapper = frequencyCapper;
		this.deviceInfo = deviceInfo;
		this.executor = executor;
		this.failureListener = failureListener;
		this.sourceProvider = sourceProvider;
	}
	
	synchronized void scheduleExpiry(long delayMillis) {
		log.debug("expire load");
		if (delayMillis > 0) {
			expiryTask = executor.submit(new ExpireLoadTask(this, delayMillis));
		}
	}
	
	/**
	 * The new attempt is submitted before the old one is cancelled, so pendingLoad is never null
	 * in between. The old one is interrupted.
	 */
	final synchronized void startLoad(List<Integer> delays, LoadCallback callback) {
		Future<?> pendingLoadCancel = pendingLoad;
		pendingLoad = executor.submit(new LoadAttemptTask(this, delays, callback));
		if (pendingLoadCancel != null) {
			pendingLoadCancel.cancel(true);
		}
	}
	
	final LoadResult2 attemptLoad() {
		log.debug("attempt ad load");
		try {
			AdFetcher fetcher = new AdFetcher(deviceInfo, failureListener, settings, frequencyCapper, sourceProvider, extraParams);
			return fetcher.loadAd();
		} catch (LoadException e) {
			failureListener.onLoadError();
			log.error("couldn't load ad", e);
			return new NoAdResult();
		}
	}
	
	/**
	 * cancel(false) marks the loader cancelled if a load was started, so hasAd() returns false
	 * afterwards without stopping threads.
	 */
	public synchronized LoadResult2 takeLoadedAd() {
		log.debug("consume ad load");
		LoadResult2 ret = loadedAd;
		cancel(false);
		return ret;
	}
	
	public synchronized void load(LoadCallback callback) {
		if (cancelled) {
			throw new IllegalStateException("loader was cancelled");
		}
		// Only the first call starts a load, and a later call's callback is never used. A single
		// delay of 0 gives one immediate attempt.
		if (pendingLoad == null) {
			List<Integer> delays = new ArrayList<Integer>();
			delays.add(0);
			startLoad(delays, callback);
		}
	}
	
	/**
	 * Does nothing until a load has started. Any failure here is logged and swallowed.
	 */
	public synchronized void cancel(boolean shutdownThreads) {
		log.debug("cancel called");
		try {
			if (pendingLoad != null) {
				pendingLoad.cancel(true);
				if (expiryTask != null) {
					expiryTask.cancel(true);
				}
				cancelled = true;
				if (shutdownThreads){
					AdEngine.shutdownThreads.execute(new ShutdownTask(this));
				}
			}
		} catch (Throwable t) {
			log.debug("failed cancel", t);
		}
	}

	public synchronized LoadResult2 peekLoadedAd() {
		return loadedAd;
	}

	/**
	 * A SkippedAd counts as an ad here; only null and NoAdResult do not.
	 */
	public synchronized boolean hasAd() {
		return loadedAd != null
				&& !cancelled
				&& !(loadedAd instanceof NoAdResult);
	}
}
