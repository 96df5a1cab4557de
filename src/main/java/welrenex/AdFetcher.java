package welrenex;

import com.welrenex.postitial.loader.LoadedAd;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds request parameters from device data, rolls each slot's chance, then loads slots group by
 * group in ascending group number.
 */
public class AdFetcher {

	private static final Logger log = LoggerFactory.getLogger(AdFetcher.class);
	
	private final Random random = new Random(System.currentTimeMillis());
	
	final AdClientSettings settings;

	private final Map<String, String> extraParams;

	private final AdSourceProvider sourceProvider;

	private final FrequencyCapper frequencyCapper;
	
	private final AdContext deviceInfo;

	public AdFetcher(AdContext deviceInfo, LoadErrorListener failureListener, AdClientSettings settings, FrequencyCapper frequencyCapper,
			AdSourceProvider sourceProvider, Map<String, String> extraParams) {
		this.extraParams = extraParams;
		this.sourceProvider = sourceProvider;
		this.frequencyCapper = frequencyCapper;
		this.deviceInfo = deviceInfo;
		this.settings = settings;
	}

	/**
	 * Tries adType, then each fallback in order, removing it from fallBackTypes. An exception or a
	 * non-AdContent response moves to the next type. Each request gets its own copy of the
	 * parameters.
	 */
	public static LoadResult2 fetchAd(AdRequester adRequester, Integer adType, AdRequestParams slot, List<Integer> fallBackTypes, Map<String, String> finalParams) {
		for(;;) {
			try {
	            
	            AdResponse res = adRequester.requestAd(SchemaParser.toAdType(adType), new HashMap<String, String>(finalParams));
	            log.info("doRefreshCall loaded ad "+res);
	            if(res instanceof AdContent) {
	            	return new LoadedAd((AdContent)res, slot, adType);
	            }
	        } catch (Throwable t) {
	        	t.printStackTrace();
	        	log.debug("UNCAUGHT EXCEPTION "+t.getMessage(), t);
	        }
			int remaining = fallBackTypes.size();
			if(remaining > 0) {
				adType = fallBackTypes.remove(0);
				finalParams = new HashMap<String, String>(finalParams);
			} else {
				return new NoAdResult();
			}
		}
	}

	private static String md5Hex (final String message) throws UnsupportedEncodingException, NoSuchAlgorithmException {
	    MessageDigest md = MessageDigest.getInstance("MD5");
	    byte[] array = md.digest(message.getBytes("UTF-8"));
	    
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < array.length; ++i) {
	      // OR-ing 0x100 forces three hex digits and substring drops the leading 1, so every byte
	      // gives two: 0x0A -> "10a" -> "0a".
	      sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
	    }
	    return sb.toString();
	}
	
	/**
	 * Writes the high nibble first, then the low one, in lowercase: 0xA5 -> "a5".
	 */
	private static String toHex(byte[] bytes) {
        StringBuilder buff = new StringBuilder();
        for (byte by : bytes) {
            int v = (by >>> 4) & 15;
            for (int i = 0; i < 2; i++) {
                char c;
                if (v >= 0 && v <= 9) {
                    c = (char) ('0' + v);
                } else {
                    c = (char) ('a' + (v - 10));
                }
                buff.append(c);
                v = by & 15;
            }
        }
        return buff.toString();
    }
	
	/**
	 * Chance is a percentage. SUCCESS status uses getChance(), anything else the fallback chance.
	 * 0 always skips, 100 never does. Otherwise a roll of 1..99 above the chance skips: chance 30
	 * loads on 30 of 99 rolls.
	 */
	private synchronized boolean shouldSkipSlot(AdRequestParams slot) {
		int randomThreshhold;
		if (frequencyCapper.getStatus(slot) == StatusCodes.SUCCESS) {
			randomThreshhold = slot.getChance();
		} else {
			randomThreshhold = slot.getFallbackChance();
		}
		boolean trigger = false;
		if (randomThreshhold != 0) {
			if (randomThreshhold == 100) {
				trigger = true;
			} else {
				// roll between 1 and 99
				int good = random.nextInt(99) + 1;
				log.debug("random "+good);
				log.debug("chance "+randomThreshhold);
				trigger = (good <= randomThreshhold);
			}
		}
		if (!trigger) {
			frequencyCapper.recordSkip(slot);
			return true;
		}
		return false;
	}

	public LoadResult2 loadAd() throws LoadException {

		// The class lock lets only one AdFetcher across all instances run the prefetch at a time.
		synchronized (AdFetcher.class) {
			AdPrefetchRunner prefetchRunner = new AdPrefetchRunner(deviceInfo, new PrefetchStep(this));
			prefetchRunner.run();
		}
		
		List<AdRequestParams> priority = settings.getSortedAdTypes();
		// attemptLoad turns this into an error callback and NoAdResult.
		if(priority.size() == 0) throw new LoadException("priority size 0");
		
		Stopwatch publicIpTimer = new Stopwatch ();
		publicIpTimer.start();
		
		if (!IpValidator.isValid(IpAddressHelper.getIpAddress())) {
			IpAddressHelper.refresh(true);
		}
		
		log.debug("TIMINGLOGS getpublicip: "+publicIpTimer.elapsedMillis());
		
		log.debug("1");
		
		String gaid = deviceInfo.getAdvertisingId();
		
		log.debug("3");
		
		Map<String, String> finalParams = new HashMap<String, String>();
		
		try {
		    //USER_DATA_xxx params
	        for(Map.Entry<String, String> p : extraParams.entrySet()) {
	            finalParams.put("USER_DATA_"+p.getKey(), p.getValue());
	        }
	        finalParams.put("DEVICE_IP_ADDRESS", IpAddressHelper.getIpAddress());
	        finalParams.put("DEVICE_IP_ADDRESS_SECONDARY", IpAddressHelper.getIpAddress());
	        
	        // A -1 dimension is sent as an empty string.
	        finalParams.put("SCREEN_WIDTH", deviceInfo.getScreenSize()[0] != -1 ? Integer.toString(deviceInfo.getScreenSize()[0]) : "");
	        finalParams.put("SCREEN_HEIGHT", deviceInfo.getScreenSize()[1] != -1 ? Integer.toString(deviceInfo.getScreenSize()[1]) : "");
	        finalParams.put("DEVICE_DENSITY", deviceInfo.getDensity());
	        
	        log.debug("4");
	        
	        Map<String, String> gpsDetails = deviceInfo.getGpsDetails();
	        finalParams.put("GPS_FOUND", gpsDetails.get("GPS_FOUND"));
	        finalParams.put("GPS_LAT", gpsDetails.get("GPS_LAT"));
	        finalParams.put("GPS_LONG", gpsDetails.get("GPS_LONG"));
	        
	        log.debug("5");
	        
	        String networkConn = deviceInfo.getNetworkConnection();
	        
	        log.debug("5");
			
	        finalParams.put("NETWORK_CONNECTION", networkConn);
	        // Any connection other than "wifi" is reported as 3.
	        finalParams.put("NETWORK_TYPE", networkConn.equalsIgnoreCase("wifi") ? "2" : "3");
	        finalParams.put("CARRIER", deviceInfo.getCarrier());
	        finalParams.put("MAX_DL_SPEED", deviceInfo.getMaxDownloadSpeed());
	        
	        log.debug("6");
	        
	        finalParams.put("APPLICATION_NAME", deviceInfo.getApplicationName());
	        finalParams.put("IMEI", deviceInfo.getImei());
	        finalParams.put("UNHASHED_APPLE_IDFA_OR_GOOGLE_ADID", gaid);
			
	        finalParams.put("GOOGLE_ID", gaid);
			finalParams.put("LOCALE", Locale.getDefault().toString());
			String timeZone = "";
			try {
				timeZone = String.valueOf(TimeZone.getDefault().
						getOffset(System.currentTimeMillis()));
			} catch(Exception e) {
				e.printStackTrace();
			}
			finalParams.put("TIMEZONE", timeZone);
			finalParams.put("COUNTRY", Locale.getDefault().getCountry());
			finalParams.put("LANGUAGE", Locale.getDefault().getLanguage());

			finalParams.put("DEVICE_MAKE", deviceInfo.getDeviceMake());
			finalParams.put("DEVICE_MANUFACTURER", deviceInfo.getManufacturer());
			finalParams.put("DEVICE_PRODUCT", deviceInfo.getProduct());
			finalParams.put("DEVICE_MODEL", deviceInfo.getModel());
			finalParams.put("DEVICE_OS", deviceInfo.getOs());
			finalParams.put("DEVICE_OSV", deviceInfo.getOsVersion());
			finalParams.put("DEVICE_OSV_NAME", deviceInfo.getOsVersionName());
			finalParams.put("DEVICE_TYPE", deviceInfo.isTablet() ? "tablet" : "phone");
			finalParams.put("PACKAGE_NAME", deviceInfo.getPackageName());
			
			
			finalParams.put("IOS_IDA", gaid);
			finalParams.put("IOS_IDV", deviceInfo.getVendorId());
	        log.debug("7");
			Random rand = new Random();
			// Value lies in 100..1000099.
			finalParams.put("CACHEBUSTER", Integer.toString(rand.nextInt(1000000) + 100));
			
			String androidId = deviceInfo.getAndroidId();
			finalParams.put("ANDROID_ID", androidId);
			try {
	            MessageDigest m = MessageDigest.getInstance("SHA-1");
	            // Passing the char count as length is correct only because iso-8859-1 encodes one
	            // byte per char.
	            m.update(androidId.getBytes("iso-8859-1"), 0, androidId.length());
	            byte[] sha1 = m.digest();
	            finalParams.put("ANDROID_ID_SHA1", toHex(sha1));
			} catch(NoSuchAlgorithmException e) {
			    AdFetcher.log.error("ERROR: ",e);
			} catch(UnsupportedEncodingException e) {
			    AdFetcher.log.error("ERROR: ",e);
			}
			try {
			    finalParams.put("ANDROID_ID_MD5", md5Hex(androidId));
			} catch(NoSuchAlgorithmException e) {
			    AdFetcher.log.error("ERROR: ",e);
			} catch(UnsupportedEncodingException e) {
			    AdFetcher.log.error("ERROR: ",e);
			}
			
			String userAgent = "";
			StringEncoder userAgentEncoder = new StringEncoder();
			
			String userAgentEncoded;
			String userAgentEncodedAlt;
			String deviceModelEncoded;
			try {
			    userAgent = deviceInfo.getUserAgent();
			    // A null user agent is sent as an empty string. On an encoding error all three
			    // encoded values become empty, while the raw agent is still sent.
			    if(userAgent == null) userAgent = "";
			    userAgentEncoded = userAgentEncoder.encode(userAgent);
			    userAgentEncodedAlt = UserAgentEncoder.encode(userAgent);
			    log.debug("USERAGENT = "+userAgentEncoded);
			    deviceModelEncoded = userAgentEncoder.encode(deviceInfo.getFullDeviceModel());
			} catch (AdClientException e) {
			    AdFetcher.log.error("ERROR:",e);
			    userAgentEncoded = "";
			    userAgentEncodedAlt = "";
			    deviceModelEncoded = "";
			}
			
	        finalParams.put("DEVICE_MODEL_ENCODED", deviceModelEncoded);
	        finalParams.put("ENCODED_USER_AGENT", userAgentEncoded);
	        finalParams.put("ENCODED_USER_AGENT_ALT", userAgentEncodedAlt);
			finalParams.put("USER_AGENT", userAgent);
			
		} catch(Throwable t) {
		    log.error("ERROR", t);
		    throw t;
		}
		
		// One skipped slot ends the whole load with SkippedAd before any request is sent, and
		// slots after it are not rolled.
		Map<Integer, Set<AdRequestParams>> groups = new HashMap<Integer, Set<AdRequestParams>>();
		for(AdRequestParams slot : priority) {
			log.debug("determining group "+slot.getGroup() + " " + slot.getPriority());
			if (shouldSkipSlot(slot)) {
				log.debug("skipping "+slot.getConfig());
				return new SkippedAd();
			}
			Set<AdRequestParams> cur = groups.get(slot.getGroup());
			if(cur == null) {
				cur = new HashSet<AdRequestParams>();
				groups.put(slot.getGroup(), cur);
			}
			cur.add(slot);
		}
		
		// Groups run lowest number first; the first group that yields an ad wins.
		List<Integer> groupKeys = new ArrayList<Integer>(groups.keySet());
		Collections.sort(groupKeys);
		
		for(Integer i : groupKeys){
			log.debug("sean, running group "+i);
			Set<AdRequestParams> set = groups.get(i);
			AdRequestParams bestSlot = null;
			Map<AdRequestParams , ConcurrentAdLoad> map = new HashMap<AdRequestParams, ConcurrentAdLoad>();
			// One thread per slot, so every request in the group runs in parallel.
			ExecutorService loadThreads = new ThreadPoolWrapper(Executors.newFixedThreadPool(set.size()));
			Stopwatch sw = new Stopwatch();
			sw.start();
			try {
				for(AdRequestParams slot : set){
					ConcurrentAdLoad load = new ConcurrentAdLoad(deviceInfo,slot,sourceProvider,finalParams,loadThreads);
					map.put(slot, load); 
				}
				
				// Polls every 10 ms. It stops when every slot is NoAdResult (timeouts included),
				// or when the best loaded priority is at least the highest pending one. With
				// loaded 5 and pending 7 it waits; with pending 3 it takes 5.
				loop: for(;;){
					try{
						Thread.sleep(10);
					}catch(InterruptedException ie){
						log.warn("Interrupted, thread probably shut down", ie);
						// Interrupting the loading thread ends the load with no ad.
						return new NoAdResult();
					}
					boolean allResults = true;
					bestSlot = null;
					Iterator <AdRequestParams> iter = set.iterator();
					int pendingPriority = Integer.MIN_VALUE;
					for(;iter.hasNext();){
						AdRequestParams aType = iter.next();
						LoadResult2 result = map.get(aType).getResult();
						allResults = allResults && result != null && result instanceof NoAdResult;
						if(result == null){
							if(aType.getPriority() > pendingPriority){
								pendingPriority = aType.getPriority();
							}
							continue;
						}
						if(result instanceof NoAdResult){
							continue;
						}
						if(bestSlot == null || bestSlot.getPriority() < aType.getPriority()){
							bestSlot = aType;
						}
					}
					if(allResults){
						break loop;
					}
					if(bestSlot == null || bestSlot.getPriority() < pendingPriority){
						continue;
					}
					
					break loop;

				}
			}finally{
				// Runs on every exit, including return, so no request threads outlive the group.
				for (ConcurrentAdLoad load : map.values()) {
					load.cancel();
				}
				loadThreads.shutdownNow();
			}
			if(bestSlot == null){
				continue;
			}
			return map.get(bestSlot).getResult();
		}
		
		return new NoAdResult();
		
	}
	
}
