package welrenex;

import android.os.Build;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One slot's request, started at construction. getResult() is null while pending, and NoAdResult
 * once the timeout has passed without a result.
 */
public class ConcurrentAdLoad {

	static final Logger log = LoggerFactory
			.getLogger(ConcurrentAdLoad.class);
	private final Map<String, String> config;
	private final Stopwatch timer;
	private final long timeoutMillis;
	private final Future<?> task;
	volatile LoadResult2 result;

	public ConcurrentAdLoad(AdContext deviceInfo, AdRequestParams adType, AdSourceProvider sourceProvider, Map<String, String> finalParams,
			ExecutorService loadThreads) {
		config = ParamParser.parse(adType.getConfig());
		timer = new Stopwatch();
		timer.start();
		// Stays -1 for non-Android or an unparsable version, which selects the regular timeout.
		int currentApiVersion = -1;
		String os = deviceInfo.getOs();
		if(os != null && os.equalsIgnoreCase("android")) {
			String osVersion = deviceInfo.getOsVersion();
			if (osVersion != null) {
				try {
					currentApiVersion = Integer.parseInt(osVersion);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		//check if the API is a legacy version
		if (currentApiVersion != -1 && currentApiVersion < Build.VERSION_CODES.KITKAT_WATCH) {
			// Below API 20 the _KITKAT_BELOW_ key is preferred. A missing key falls back to 2500
			// ms, and a non-numeric value makes the constructor throw.
			if (config.containsKey("LOAD_TIMEOUT_KITKAT_BELOW_MS")) {
				timeoutMillis = Long.parseLong(config
						.get("LOAD_TIMEOUT_KITKAT_BELOW_MS"));
			} else if (config.containsKey("LOAD_TIMEOUT_MS")) {//if we haven't seen a kitkat_below key, default back to the regular one
				timeoutMillis = Long.parseLong(config.get("LOAD_TIMEOUT_MS"));
			} else {
				timeoutMillis = 2500;
			}
		} else { //the regular timeout parameter
			if (config.containsKey("LOAD_TIMEOUT_MS")) {
				timeoutMillis = Long.parseLong(config.get("LOAD_TIMEOUT_MS"));
			} else {
				timeoutMillis = 2500;
			}
		}
		task = loadThreads.submit(new AdLoadTask(this, sourceProvider, adType,finalParams));
	}

	public final LoadResult2 getResult() {
		// The timeout is only checked on read; the request keeps running until cancel().
		if (result == null && timer.elapsedMillis() > timeoutMillis) {
			return new NoAdResult();
		}
		return result;
	}

	public final void cancel() {
		task.cancel(true);
	}
	
}
