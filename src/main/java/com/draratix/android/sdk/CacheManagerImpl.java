/*
 * Keeps an in-memory journal of preloaded offers and the video assets they use, and mirrors it to
 * two journal files and a disk cache. Offers are keyed by id and assets by the MD5 of their video
 * URL, and each asset lists the offer ids that use it. Server directives lead, per offer, to a
 * VAST XML download that may follow wrapper hops, then a video download into the disk cache. Every
 * map change and every download callback runs on the main thread. Disk work runs in submission
 * order on one shared pausable thread, and downloads run one at a time on another.
 * loadCacheJournalFromDisk must finish before directives are acted on.
 */
package com.draratix.android.sdk;

import android.content.Context;
import android.os.Handler;

import com.draratix.android.sdk.api.data.AssetCacheEntity;
import com.draratix.android.sdk.api.data.OfferCacheEntity;
import com.draratix.android.sdk.api.data.OfferToPreload;
import com.draratix.android.sdk.api.data.VastVideoTracking;
import com.draratix.android.sdk.utility.BaseThreadPoolExecutor;
import com.draratix.android.sdk.utility.CacheSerializer;
import com.draratix.android.sdk.utility.DraraTixErrorType;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.PausableExecutor;
import com.draratix.android.sdk.utility.Utils;
import com.draratix.android.sdk.vast.VastVideoDownloadTask;
import com.draratix.android.sdk.vast.VastXMLContent;
import com.draratix.android.sdk.vast.VastXMLDownloadTask;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheManagerImpl implements CacheManager {
    /**
     * Static and single-threaded, so all instances share it. Journal loads and saves, asset
     * removals, cache clears and file-path lookups run strictly in the order they were submitted.
     * It is also the executor that pauseDiskIOExecutor and resumeDiskIOExecutor stop and restart.
     */
    private static final PausableExecutor diskIoExecutor = new PausableExecutor("draratix_disk_io_thread", 1);
    /**
     * Shared by XML and video download tasks. With one thread, at most one download of either kind
     * makes progress at a time.
     */
    private static final ExecutorService vastDownloadExecutor = BaseThreadPoolExecutor.newFixedThreadPool("draratix_vast_download_thread", 1);

    /**
     * Carries results from the disk thread back to the main thread, where the maps may be touched.
     */
    private final Handler mainHandler;

    private final CacheSerializer<OfferCacheEntity> offerCacheSerializer;
    private final CacheSerializer<AssetCacheEntity> assetCacheSerializer;

    /**
     * Keyed by offer id. It is replaced as a whole when the journal load finishes, and
     * getOfferCacheMap hands out this same object.
     */
    Map<String, OfferCacheEntity> offerCacheMap = new LinkedHashMap<>(0);
    /**
     * Keyed by the MD5 of the asset's video URL, as computed in onVastXmlDownloadCompleteHelper.
     * An entry is dropped by removeOfferFromAssets once its offer list becomes empty.
     */
    Map<String, AssetCacheEntity> assetCacheMap = new LinkedHashMap<>(0);

    /**
     * Set when a video task is started directly by downloadVideo. It is cleared in
     * onVastVideoDownloadPostExecute when the queue is empty after that callback's pass.
     */
    private boolean isVideoQueueBusy;
    /**
     * FIFO of video tasks created while another was running or queued. They are started one by one
     * from onVastVideoDownloadPostExecute.
     */
    private Queue<VastVideoDownloadTask> pendingVideoTasks = new LinkedList<>();

    /*
    Tracks the execution state of the initial loadCacheJournalFromDisk
    and prevents handleOffersToPreloadDirective from occuring while it runs.
     */
    boolean isLoadingCacheState;
    /**
     * Each of these fields holds the Future of the latest submission of its kind and is
     * overwritten on every call.
     */
    Future<Boolean> journalLoadFuture;
    Future<Boolean> journalSaveFuture;
    Future<Boolean> filePathFuture;
    Future<Boolean> removeAssetFuture;
    Future<Boolean> initDiskCacheFuture;
    Future<Boolean> clearCacheFuture;


    /**
     * Must be built on the main thread, like every other map-touching method here.
     */
    protected CacheManagerImpl(Handler mainThreadHandler,
                               CacheSerializer<OfferCacheEntity> offerSerializer,
                               CacheSerializer<AssetCacheEntity> assetSerializer) {
        Utils.assertRunningOnMainThread();

        mainHandler = mainThreadHandler;

        offerCacheSerializer = offerSerializer;
        assetCacheSerializer = assetSerializer;
    }

    /**
     * Sets isLoadingCacheState, then on the disk thread reads both journals and parses them into
     * local maps. A journal that fails to load or comes back null is reported and replaced by an
     * empty JSON object. The maps are only swapped in on the main thread, where the flag is
     * cleared and the listener is called. Example: the offer journal parses to 3 entries, the
     * asset journal fails and stays empty, and the disk cache holds files. The cache is then wiped
     * and both maps start empty.
     */
    @Override
    public void loadCacheJournalFromDisk(final Context context, final CacheLoadListener listener) {
        Utils.assertRunningOnMainThread();
        isLoadingCacheState = true;
        journalLoadFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The disk cache has to be open before getSize and clearAllCache are used further
                // down.
                DiskLruCacheHelper.init(context);

                JSONObject offerJsonObject = null;
                // The default text assumes a JSON failure; the IOException branch replaces it
                // before logging.
                String offerErrorMessage = "JSONException error in loading LinkedHashMap<String, OfferCacheEntity>.";
                try {
                    offerJsonObject = offerCacheSerializer.loadCacheJournalFromDisk(context);
                } catch (IOException e) {
                    offerErrorMessage = "IOException error in loading LinkedHashMap<String, OfferCacheEntity>.";
                    DraraTixLog.e(offerErrorMessage, e);
                } catch (JSONException e) {
                    DraraTixLog.e(offerErrorMessage, e);
                }

                JSONObject assetJsonObject = null;
                String assetErrorMessage = "JSONException error in loading LinkedHashMap<String, AssetCacheEntity>.";
                try {
                    assetJsonObject = assetCacheSerializer.loadCacheJournalFromDisk(context);
                } catch (IOException e) {
                    assetErrorMessage = "IOException error in loading LinkedHashMap<String, AssetCacheEntity>.";
                    DraraTixLog.e(assetErrorMessage, e);
                } catch (JSONException e) {
                    DraraTixLog.e(assetErrorMessage, e);
                }

                // Null means an exception was thrown above or the serializer returned nothing;
                // either way parsing continues with an empty object.
                if (offerJsonObject == null) {
                    String errorMessage = "Error loading offer cache state from disk.";

                    DraraTixLog.e(errorMessage);
                    DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeFailureToLoad, errorMessage, 2);
                    offerJsonObject = new JSONObject();
                }

                if (assetJsonObject == null) {
                    String errorMessage = "Error loading asset cache state from disk.";
                    DraraTixLog.e(errorMessage);
                    DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeFailureToLoad, errorMessage, 2);
                    assetJsonObject = new JSONObject();
                }

                // These stay empty if the populate call below throws, so a corrupt journal behaves
                // like a missing one.
                Map<String, OfferCacheEntity> localOfferMap = new LinkedHashMap<>(0);
                Map<String, AssetCacheEntity> localAssetMap = new LinkedHashMap<>(0);

                try {
                    localOfferMap = offerCacheSerializer.populateOfferCacheJournal(offerJsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    localAssetMap = assetCacheSerializer.populateAssetCacheJournal(assetJsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A journal that came up empty while cached files still exist cannot be matched to
                // those files. So the files and both maps are discarded together, keeping the
                // journal and the disk in step. With an empty disk cache, partial maps are kept.
                if (localOfferMap.size() == 0 || localAssetMap.size() == 0) {
                    if (DiskLruCacheHelper.getSize() > 0) {
                        DraraTixLog.e("Error loading cache state from disk. Clearing cache.");
                        DiskLruCacheHelper.clearAllCache();

                        // Reopens the cache after the wipe so later video downloads have somewhere
                        // to write.
                        DiskLruCacheHelper.init(context);

                        localOfferMap = new LinkedHashMap<>(0);
                        localAssetMap = new LinkedHashMap<>(0);
                    }
                }

                final Map<String, OfferCacheEntity> finalOfferMap = localOfferMap;
                final Map<String, AssetCacheEntity> finalAssetMap = localAssetMap;
                // Only local maps are built on the worker; the fields are assigned on the main
                // thread, so directive handling never sees a half-filled map.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.assertRunningOnMainThread();
                        // populate cache map here
                        offerCacheMap = finalOfferMap;
                        assetCacheMap = finalAssetMap;
                        // From here on, handleOffersToPreloadDirective stops ignoring its input.
                        isLoadingCacheState = false;

                        if (listener != null) {
                            listener.onCacheJournalLoaded();
                        }
                    }
                });
                return true;
            }
        });
    }

    /**
     * Applies each offer's directive case-insensitively: cache, remove, refresh or retain. Any
     * other non-null directive is passed over without a log. The whole list is dropped, not
     * queued, while the journal is loading or while the disk cache is closed. In the closed case
     * an asynchronous init is submitted first, so a later call can proceed.
     */
    @Override
    public void handleOffersToPreloadDirective(List<OfferToPreload> offerToPreloadList) {
        Utils.assertRunningOnMainThread();

        if (isLoadingCacheState) {
            DraraTixLog.i("Loading Cache State: " + isLoadingCacheState);
            return;
        }

        String errorMessage;

        // Reopening happens on the disk thread; this call still returns, so the directives are not
        // retried here.
        if (!DiskLruCacheHelper.isInitialized()) {
            initDiskCacheFuture = diskIoExecutor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return DiskLruCacheHelper.init(DraraTixHelper.getContext());
                }
            });
            // Read right after submitting, so it shows the state before the init task has
            // necessarily run.
            errorMessage = "DiskLruCache Init State: " + DiskLruCacheHelper.isInitialized();
            DraraTixLog.e(errorMessage);

            DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeVastCachingAssetError, errorMessage, 3);
            return;
        }

        // Entries are handled in list order, so a later directive for the same id sees what an
        // earlier one did to the maps.
        for (OfferToPreload offerToPreload : offerToPreloadList) {
            String directive = offerToPreload.directive;
            if (directive != null) {
                if ("cache".equalsIgnoreCase(directive)) {
                    cacheOffer(offerToPreload);
                } else if ("remove".equalsIgnoreCase(directive)) {
                    removeOffer(offerToPreload.id);
                } else if ("refresh".equalsIgnoreCase(directive)) {
                    // Refresh keeps the existing entity, including its parse state and asset keys,
                    // and updates only the preload flags before refetching the XML. For an id not
                    // in the map, downloadVastXml finds no entity and goes to removeOffer.
                    Utils.assertRunningOnMainThread();
                    DraraTixLog.d("REFRESH DIRECTIVE");
                    OfferCacheEntity offerCacheEntity = offerCacheMap.get(offerToPreload.id);
                    if (offerCacheEntity != null) {
                        copyPreloadSettings(offerToPreload, offerCacheEntity);
                    }

                    downloadVastXml(offerToPreload.id);
                } else if ("retain".equalsIgnoreCase(directive)) {

                    // Retain does no more than needed. An unknown offer is cached from scratch. A
                    // parsed offer whose asset exists but is incomplete only redownloads the
                    // video. A parsed offer with no asset entry, or an unparsed offer, refetches
                    // the XML. A parsed offer with a complete asset only gets its flags updated.
                    Utils.assertRunningOnMainThread();
                    DraraTixLog.d("RETAIN DIRECTIVE");
                    OfferCacheEntity offerCacheEntity = offerCacheMap.get(offerToPreload.id);
                    if (offerCacheEntity == null) {
                        removeOffer(offerToPreload.id);
                        cacheOffer(offerToPreload);
                    } else {
                        copyPreloadSettings(offerToPreload, offerCacheEntity);
                        if (offerCacheEntity.isParsed()) {
                            AssetCacheEntity assetCacheEntity = assetCacheMap.get(offerCacheEntity.getAssetKey());
                            if (assetCacheEntity != null) {
                                if (!assetCacheEntity.isCacheComplete()) {
                                    downloadVideo(offerCacheEntity.getAssetKey(), assetCacheEntity.getAssetUrl(), offerToPreload.id);
                                }
                            } else {
                                downloadVastXml(offerToPreload.id);
                            }
                        } else {
                            downloadVastXml(offerToPreload.id);
                        }
                    }
                }
            } else {
                errorMessage = "Directive is null for offer: " + offerToPreload.id;
                DraraTixLog.e(errorMessage);
            }
        }
    }

    /**
     * Always builds a fresh entity, replacing any entry with the same id, so earlier failure
     * counters and tracking are discarded.
     */
    private void cacheOffer(OfferToPreload offerToPreload) {
        Utils.assertRunningOnMainThread();

        DraraTixLog.d("CACHE DIRECTIVE");

        Utils.assertRunningOnMainThread();
        OfferCacheEntity offerCacheEntity = new OfferCacheEntity();
        offerCacheEntity.setUrl(offerToPreload.vastTagUrl);
        copyPreloadSettings(offerToPreload, offerCacheEntity);
        // Must be stored before downloadVastXml, which looks the entity up by id and removes the
        // offer when it is missing.
        getOfferCacheMap().put(offerToPreload.id, offerCacheEntity);
        downloadVastXml(offerToPreload.id);
    }

    /**
     * Copies only the three preload flags, leaving URL, parse results and counters as they are.
     */
    private static void copyPreloadSettings(OfferToPreload offerToPreload, OfferCacheEntity offerCacheEntity) {
        offerCacheEntity.setReportCachedAssets(offerToPreload.reportCachedAssets);
        offerCacheEntity.setRelayForOffersAvailable(offerToPreload.relayForOffersAvailable);
        offerCacheEntity.setRelayForCatalogFrame(offerToPreload.relayForCatalogFrame);
    }

    /**
     * An unknown id does nothing. Otherwise the offer is dropped, detached from every asset
     * (assets left unused are deleted from disk), and both journals are saved.
     */
    private void removeOffer(String offerId) {
        Utils.assertRunningOnMainThread();
        DraraTixLog.d("REMOVE DIRECTIVE");
        OfferCacheEntity offerEntity = offerCacheMap.get(offerId);
        if (offerEntity != null) {
            offerCacheMap.remove(offerId);
            removeOfferFromAssets(offerId, null);
            saveCacheJournal(true, true);
        }
    }

    /**
     * Acts only when both static task lists are empty, that is, once every XML and video download
     * has finished. It then asks for new offers, tagged "postCacheRefresh", when ad showing has
     * been initiated and either no offer is available or the cached inventory time is no longer
     * valid.
     */
    private static void refreshOffersIfNeeded() {
        Utils.assertRunningOnMainThread();
        if (VastXMLDownloadTask.vastXMLDownloadTaskList.size() != 0 || VastVideoDownloadTask.vastVideoDownloadTaskList.size() != 0) {
            return;
        }

        // Fetched once; the two checks below call the ad controller afresh.
        boolean canInitiateAdShow = DependencyHolder.getInstance().adController.isCanShowAdInitiated();

        if (canInitiateAdShow) {
            if (!DependencyHolder.getInstance().adController.isOfferAvailable() || !DependencyHolder.getInstance().adController.cacheInventoryTimeValid()) {
                DependencyHolder.getInstance().adController.requestOffers("postCacheRefresh");
            }
        }
    }

    /**
     * Starts an XML download for the offer's current URL. Its callbacks run on the main thread and
     * decide the next step. A wrapper response changes the URL and calls this method again, so a
     * wrapper chain is followed one hop per call.
     */
    protected final void downloadVastXml(final String offerId) {
        Utils.assertRunningOnMainThread();

        final OfferCacheEntity cacheEntity = offerCacheMap.get(offerId);

        // Without an entity or URL there is nothing to fetch, so any remains of the offer are
        // removed.
        if (cacheEntity == null || cacheEntity.getUrl() == null) {
            removeOffer(offerId);
            DraraTixLog.e("OfferCacheEntity or offer url is null for key: " + offerId);
        } else {
            VastXMLDownloadTask vastXmlDownloadTask = new VastXMLDownloadTask(new VastXMLDownloadTask.VastXmlDownloadListener() {
                @Override
                public void onVastXmlDownloadComplete(VastXMLContent vastXMLContent) {
                    Utils.assertRunningOnMainThread();

                    DraraTixLog.d("Vast xml download complete for url: " + cacheEntity.getUrl());

                    // Same MD5 key that the helper below uses, so downloadVideo finds the asset
                    // entry the helper just created.
                    String assetMapKey = Utils.convertToMD5(vastXMLContent.getVideoURL());

                    // Must run before downloadVideo, which does nothing when the asset entry is
                    // missing.
                    onVastXmlDownloadCompleteHelper(cacheEntity, vastXMLContent);

                    // Skipped inside saveCacheJournal while other XML tasks are still listed; the
                    // last one to finish writes the journal.
                    saveCacheJournal(true, true);

                    downloadVideo(assetMapKey, vastXMLContent.getVideoURL(), offerId);
                }

                @Override
                public void onVastXmlParseFailure(String tag, String errorMessage, int errorCode) {
                    Utils.assertRunningOnMainThread();

                    // Parse failures are only counted and reported; unlike download failures, they
                    // are not retried here.
                    cacheEntity.incrementTagParseFailures();

                    // Error code 0 is reported as a parse failure with no data; any other code as
                    // a VAST tag parsing error, at a different level.
                    if(errorCode == 0) {
                        DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeParsingStatusFailedWithNoData, errorMessage, 2);
                    } else {
                        DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeVastParsingVastTagError, errorMessage, 4);
                    }
                    // Only offer data changed, so only the offer journal is written.
                    saveCacheJournal(true, false);
                }

                @Override
                public void onVastXmlDownloadFailure(String tag) {
                    Utils.assertRunningOnMainThread();

                    DraraTixLog.d("Vast xml download failure for url: " + cacheEntity.getUrl());

                    cacheEntity.incrementTagDownloadFailures();

                    // The counter is incremented before this check. Starting from 0, failures 1
                    // and 2 trigger a retry and failure 3 stops, giving three attempts. The
                    // counter is reset to 0 on a successful parse.
                    final int MAX_TAG_DOWNLOAD_FAILURES = 2;
                    if (cacheEntity.getTagDownloadFailures() <= MAX_TAG_DOWNLOAD_FAILURES) {
                        downloadVastXml(offerId);
                    } else {
                        saveCacheJournal(true, false);
                    }
                }

                @Override
                public void onVastXmlWrapper(VastXMLContent vastXMLContent) {
                    Utils.assertRunningOnMainThread();
                    DraraTixLog.d("Vast wrapper for url: " + cacheEntity.getUrl());
                    String newVastTagURI = vastXMLContent.getVastTagURI();

                    // Each wrapper target is recorded before it is fetched. Example: A wraps to B,
                    // so B is recorded and fetched. B wraps to A, so A is recorded and fetched. A
                    // wraps to B again, and since B is already recorded the chain stops without a
                    // fetch.
                    if (!cacheEntity.getVastTagURIs().contains(newVastTagURI)) {

                        // Tracking from earlier hops is combined with this wrapper's pixels, so it
                        // carries through to the final inline response.
                        VastVideoTracking currentVastVideoTracking = VastVideoTracking.getVastVideoTracking(cacheEntity.getVastVideoTracking(), vastXMLContent.getTrackingPixels());
                        cacheEntity.setVastVideoTracking(currentVastVideoTracking);

                        cacheEntity.setUrl(newVastTagURI);
                        cacheEntity.addVastTagURI(newVastTagURI);

                        downloadVastXml(offerId);
                    } else {
                        String errorMessage = "Detecting infinite Vast wrapper loop.";
                        DraraTixLog.e(errorMessage);
                        DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeVastParsingVastTagError, errorMessage, 4);
                    }
                }
            }, offerId);

            // The URL is read now, after any wrapper update, so each call fetches the latest hop.
            vastXmlDownloadTask.executeOnExecutor(vastDownloadExecutor, cacheEntity.getUrl());
        }
    }

    /**
     * Stores the parse results on the offer, resets both failure counters and marks it parsed. It
     * then makes sure an asset entry exists under the MD5 of the video URL and adds the response's
     * key to that asset's offer list. A null entity is only logged and reported.
     */
    private void onVastXmlDownloadCompleteHelper(OfferCacheEntity cacheEntity, VastXMLContent vastXMLContent) {
        Utils.assertRunningOnMainThread();
        VastVideoTracking vastVideoTracking = VastVideoTracking.getVastVideoTracking(vastXMLContent.getTrackingPixels());
        String lastParseDate = Utils.getCurrentDateAsString();
        String assetKey = Utils.convertToMD5(vastXMLContent.getVideoURL());
        if (cacheEntity != null) {
            cacheEntity.setLastParseDate(lastParseDate);
            cacheEntity.setVastVideoTracking(vastVideoTracking);
            cacheEntity.setAssetKey(assetKey);
            // setAssetKey holds the current asset, while addAssetKey keeps it in the offer's
            // collection of asset keys.
            cacheEntity.addAssetKey(assetKey);
            cacheEntity.setTagDownloadFailures(0);
            cacheEntity.setTagParseFailures(0);
            cacheEntity.setParsed(true);
            cacheEntity.setSkipOffset(vastXMLContent.getSkipOffset());
            cacheEntity.setVideoDuration(vastXMLContent.getVideoDuration());
            cacheEntity.setClickThroughUrl(vastXMLContent.getClickThrough());
            cacheEntity.setVastXmlTag(vastXMLContent.xmlString);

            // Two offers with the same video URL share one entry, so the file is downloaded once
            // and listed under both offers.
            AssetCacheEntity assetCacheEntity = assetCacheMap.get(assetKey);
            if (assetCacheEntity == null) {
                assetCacheEntity = new AssetCacheEntity();
                assetCacheEntity.setAssetUrl(vastXMLContent.getVideoURL());
                assetCacheMap.put(assetKey, assetCacheEntity);
            }
            assetCacheEntity.addOffersToPreload(vastXMLContent.key);
        } else {
            String errorMessage = "Cannot find vastCacheEntity inside the hashmap, something is wrong! PreloadOffer id: " + vastXMLContent.key;
            DraraTixLog.e(errorMessage);
            DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeUnspecified, errorMessage, 4);
        }
    }



    /**
     * Does nothing when the asset entry is missing. A complete asset only triggers the offer
     * refresh check. Otherwise it builds a video task whose callbacks update the asset on the main
     * thread. The task starts at once only if nothing is running or queued; otherwise it waits in
     * pendingVideoTasks.
     */
    protected final void downloadVideo(final String assetMapKey, final String videoURL, final String offerId) {
        Utils.assertRunningOnMainThread();

        AssetCacheEntity assetCacheEntityForDownload = assetCacheMap.get(assetMapKey);

        if (assetCacheEntityForDownload != null) {
            if (assetCacheEntityForDownload.isCacheComplete()) {
                refreshOffersIfNeeded();
            } else {
                VastVideoDownloadTask vastVideoDownloadTask = new VastVideoDownloadTask(DraraTixHelper.getContext(), new VastVideoDownloadTask.VastVideoDownloadTaskListener() {
                    // A result counts only while the offer is still in the offer map and the asset
                    // entry still exists. Otherwise the offer is detached, with the key passed so
                    // the file can be deleted even when the asset map is empty, and null tells the
                    // caller to drop the result.
                    private AssetCacheEntity findAssetEntity(String key) {
                        Utils.assertRunningOnMainThread();

                        if (offerCacheMap.containsKey(offerId)) {
                            AssetCacheEntity assetEntity = assetCacheMap.get(key);
                            if (assetEntity != null) {
                                return assetEntity;
                            }
                        }

                        removeOfferFromAssets(offerId, key);
                        return null;
                    }

                    @Override
                    public void onVastVideoDownloadAlreadyCached(String key, long length) {
                        Utils.assertRunningOnMainThread();

                        AssetCacheEntity offerToDownload = findAssetEntity(key);
                        if (offerToDownload == null) {
                            return;
                        }

                        DraraTixLog.d("Video already cached for url: " + offerToDownload.getAssetUrl());

                        // Length and cache date are kept from the first completion; only the offer
                        // link is added again.
                        if (!offerToDownload.isCacheComplete()) {
                            offerToDownload.setLength(length);
                            offerToDownload.setLastCacheDate(Utils.getCurrentDateAsString());
                            offerToDownload.setAssetCachingFailures(0);
                            offerToDownload.setCacheComplete(true);
                        }
                        offerToDownload.addOffersToPreload(offerId);

                        refreshOffersIfNeeded();

                        saveCacheJournal(false, true);
                    }

                    @Override
                    public void onVastVideoDownloadSuccess(String key, long length, boolean isPlayable) {
                        Utils.assertRunningOnMainThread();

                        AssetCacheEntity assetCacheEntity = findAssetEntity(key);

                        if (assetCacheEntity == null) {
                            return;
                        }

                        // An unplayable file is deleted and counted as a failure, and the asset
                        // stays incomplete, so a later retain or downloadVideo tries again.
                        if (isPlayable) {
                            DraraTixLog.d("Video successfully cached for url: " + assetCacheEntity.getAssetUrl());
                            assetCacheEntity.addOffersToPreload(offerId);
                            assetCacheEntity.setLength(length);
                            assetCacheEntity.setLastCacheDate(Utils.getCurrentDateAsString());
                            assetCacheEntity.setAssetCachingFailures(0);
                            assetCacheEntity.setCacheComplete(true);
                            refreshOffersIfNeeded();
                        } else {
                            DraraTixLog.d("Video is not playable for url: " + assetCacheEntity.getAssetUrl());
                            removeAssetFromDisk(key);
                            assetCacheEntity.incrementAssetCachingFailures();
                        }

                        saveCacheJournal(false, true);
                    }

                    @Override
                    public void onVastVideoDownloadFailure(String key, boolean isDiskCacheError, boolean shouldNotRetry) {
                        Utils.assertRunningOnMainThread();

                        AssetCacheEntity assetCacheEntity = findAssetEntity(key);
                        if (assetCacheEntity == null) {
                            return;
                        }
                        DraraTixLog.w("Error caching video for url: " + assetCacheEntity.getAssetUrl());

                        assetCacheEntity.incrementAssetCachingFailures();

                        // Disk errors delete the partial file and end this attempt without a
                        // retry, whatever the failure count.
                        if (isDiskCacheError) {
                            removeAssetFromDisk(key);
                            saveCacheJournal(false, true);
                            return;
                        }

                        // Counted before the check. Failures 1 and 2 retry through downloadVideo,
                        // and failure 3 stops, unless the task asked for no retry. The count is
                        // reset to 0 on success.
                        final int MAX_ASSET_DOWNLOAD_FAILURES = 2;
                        if (!shouldNotRetry && assetCacheEntity.getAssetCachingFailures() <= MAX_ASSET_DOWNLOAD_FAILURES) {
                            downloadVideo(key, videoURL, offerId);
                        } else {
                            saveCacheJournal(false, true);
                        }
                    }

                    @Override
                    public void onVastVideoDownloadPostExecute() {
                        Utils.assertRunningOnMainThread();

                        DraraTixLog.d("onVastVideoDownloadPostExecute");

                        // isCompleteValid turns false once the queue is exhausted. Example: with
                        // queue [T1 whose asset is complete, T2 whose asset entry is gone, T3
                        // still incomplete], T1 and T2 are discarded and T3 is started.
                        boolean isCompleteValid = true;
                        boolean isEntityValid;

                        // Start the next queued task whose asset still needs caching. The task is
                        // judged by its own asset entry, which goes once no offer lists it.
                        do {
                            if (pendingVideoTasks.size() > 0) {
                                VastVideoDownloadTask task = pendingVideoTasks.remove();

                                AssetCacheEntity entity = assetCacheMap.get(task.key);

                                isEntityValid = entity != null && !entity.isCacheComplete();
                                if (isEntityValid) {
                                    task.executeOnExecutor(vastDownloadExecutor);
                                }
                            } else {
                                isCompleteValid = false;
                                isEntityValid = true;
                            }
                        } while (isCompleteValid && !isEntityValid);

                        // The busy flag depends only on the queue being empty after this pass.
                        if (pendingVideoTasks.size() == 0) {
                            isVideoQueueBusy = false;
                        }
                    }
                }, assetMapKey, videoURL);

                // Both checks are needed because the queue can be empty while a directly started
                // task is still running.
                if (pendingVideoTasks.size() == 0 && !isVideoQueueBusy) {
                    isVideoQueueBusy = true;
                    vastVideoDownloadTask.executeOnExecutor(vastDownloadExecutor);
                } else {
                    pendingVideoTasks.add(vastVideoDownloadTask);
                }
            }
        }
    }

    /**
     * Removes the first occurrence of the offer id from every asset's offer list. Any asset whose
     * list is then empty is removed from the map, and its file is deleted under a key recomputed
     * from its URL. The assetKey argument is used only when the asset map is already empty.
     */
    protected final void removeOfferFromAssets(String offerId, String assetKey) {
        Utils.assertRunningOnMainThread();

        // An iterator over the map's values view, so itr.remove below deletes the whole map entry.
        Iterator itr = assetCacheMap.values().iterator();

        if (assetCacheMap.size() > 0) {
            while (itr.hasNext()) {
                AssetCacheEntity entity = (AssetCacheEntity) itr.next();
                if (entity != null) {
                    Iterator offerItr = entity.getOffersToPreload().iterator();
                    while (offerItr.hasNext()) {
                        String id = (String) offerItr.next();
                        if (id.equals(offerId)) {
                            offerItr.remove();
                            break;
                        }
                    }

                    // Also catches assets whose lists were already empty, not just those emptied
                    // by this call.
                    if (entity.getOffersToPreload().size() == 0) {
                        itr.remove();
                        removeAssetFromDisk(Utils.convertToMD5(entity.getAssetUrl()));
                    }
                }
            }
        } else if (assetKey != null) {
            removeAssetFromDisk(assetKey);
        }
    }

    protected final void saveCacheJournal(final boolean shouldOfferJournalChange, final boolean shouldAssetJournalChange) {
        Utils.assertRunningOnMainThread();
        // No need to save journal if more offers are still being processed
        if (VastXMLDownloadTask.vastXMLDownloadTaskList.size() > 0) {
            return;
        }

        // Stays null when not selected. The disk task checks the same flags, so a null string is
        // never written.
        String mapJsonString = null;

        if (shouldOfferJournalChange) {
            Map<String, OfferCacheEntity> cacheMapForJson = getOfferCacheMap();

            JSONObject offerCacheMapJsonObject = new JSONObject();

            for (String key : cacheMapForJson.keySet()) {
                try {
                    offerCacheMapJsonObject.put(key, OfferCacheEntity.toJson(cacheMapForJson.get(key)));
                } catch (JSONException e) {
                    DraraTixLog.e("Exception attempting to serialize OfferCacheEntity to String", e);
                }
            }

            mapJsonString = offerCacheMapJsonObject.toString();
        }

        String assetCacheMapString = null;
        if (shouldAssetJournalChange) {
            Map<String, AssetCacheEntity> cacheAssetMapForJson = getAssetCacheMap();

            JSONObject assetCacheMapJsonObject = new JSONObject();

            for (String key : cacheAssetMapForJson.keySet()) {
                try {
                    assetCacheMapJsonObject.put(key, AssetCacheEntity.toJson(cacheAssetMapForJson.get(key)));
                } catch (JSONException e) {
                    DraraTixLog.e("Exception attempting to serialize AssetCacheEntity to String", e);
                }
            }

            assetCacheMapString = assetCacheMapJsonObject.toString();
        }

        final String finalMapJsonString = mapJsonString;
        final String finalAssetCacheMapString = assetCacheMapString;
        journalSaveFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Android thread priority sticks to the shared disk thread, so tasks that run
                // after this one also run at background priority.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    if (shouldOfferJournalChange) {
                        offerCacheSerializer.writeCacheJournalToInternalStorage(finalMapJsonString);
                    }
                    if (shouldAssetJournalChange) {
                        assetCacheSerializer.writeCacheJournalToInternalStorage(finalAssetCacheMapString);
                    }
                    DraraTixLog.d("Cache Journal saved to file");
                    return true;
                } catch (Exception e) {
                    String errorMessage = "There was an error saving the cache journal";
                    DraraTixLog.e(errorMessage, e);
                    DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeVastCachingVastTagError, errorMessage, 4);

                    return false;
                }
            }
        });
    }

    /**
     * Cancels all downloads, empties the queue and both maps, and saves the now-empty journals.
     * Then, on the disk thread, it wipes and reopens the disk cache and deletes both journal
     * files. Because the disk thread runs tasks in order, the empty-journal save finishes before
     * the files are deleted.
     */
    @Override
    public void clearCache(final Context context) {
        Utils.assertRunningOnMainThread();
        DraraTixLog.d("clearCache");
        Utils.assertRunningOnMainThread();

        VastXMLDownloadTask.cancelAllTasks();
        VastVideoDownloadTask.cancelAllTasks();

        pendingVideoTasks.clear();
        isVideoQueueBusy = false;

        offerCacheMap.clear();
        assetCacheMap.clear();

        saveCacheJournal(true, true);

        // The returned value is only the reopen result; a failed journal-file delete is logged but
        // does not change it.
        clearCacheFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean result;
                DiskLruCacheHelper.clearAllCache();
                result = DiskLruCacheHelper.init(context);

                if (!offerCacheSerializer.deleteCacheFile()) {
                    DraraTixLog.e("Error deleting file in internal storage");
                }

                if (!assetCacheSerializer.deleteCacheFile()) {
                    DraraTixLog.e("Error deleting file in internal storage");
                }

                return result;
            }
        });
    }

    /**
     * Asynchronous. A failure is logged and reported, and the map entry is not restored.
     */
    @Override
    public void removeAssetFromDisk(final String assetMapKey) {
        Utils.assertRunningOnMainThread();
        DraraTixLog.d("Removing asset from disk with key: " + assetMapKey);

        removeAssetFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    DiskLruCacheHelper.removeFromDiskCache(assetMapKey);
                    return true;
                } catch (IOException e) {
                    String errorMessage = "There was an error removing the asset with assetKey: " + assetMapKey;

                    DraraTixLog.e(errorMessage, e);
                    DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeVastCachingVastTagError, errorMessage, 4);

                    return false;
                }
            }
        });
    }


    /**
     * Looks up the cached file path on the disk thread and posts it, or null when the key is
     * absent or the lookup throws, to the listener on the main thread. The lookup task pauses the
     * disk executor itself. Disk tasks submitted after it therefore wait until
     * resumeDiskIOExecutor is called, so the caller must resume once it is done with the file.
     */
    @Override
    public void pauseAndRetrieveAssetFilePath(final String assetKey, final RetrieveAssetFileListener listener, final Context context) {
        Utils.assertRunningOnMainThread();

        filePathFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String resultFilePath = null;
                try {
                    // The pause comes before the lookup, so no later removal or clear can run
                    // between finding the file and the caller using it.
                    pauseDiskIOExecutor();

                    if (DiskLruCacheHelper.containsKeyDiskCache(assetKey)) {
                        resultFilePath = DiskLruCacheHelper.getFilePathDiskCache(assetKey, context);
                    }

                } finally {
                    // Posting from finally guarantees the listener hears back even when the lookup
                    // throws.
                    final String finalResultFilePath = resultFilePath;

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(finalResultFilePath);
                        }
                    });
                }

                return true;
            }
        });
    }

    /**
     * Scans assets in insertion order and returns the first one whose offer list contains the id,
     * or null when none does.
     */
    public AssetCacheEntity getAssetCacheEntityFromOfferId(final String offerId) {
        Utils.assertRunningOnMainThread();
        AssetCacheEntity result = null;

        AssetLoop:
        for (AssetCacheEntity assetCacheEntity : assetCacheMap.values()) {
            for (String currentOfferId : assetCacheEntity.getOffersToPreload()) {
                if (currentOfferId.equals(offerId)) {
                    result = assetCacheEntity;
                    break AssetLoop;
                }
            }
        }
        return result;
    }

    /**
     * Returns the live map itself, so changes made through it show up in the next journal save.
     */
    @Override
    public Map<String, OfferCacheEntity> getOfferCacheMap() {
        return offerCacheMap;
    }

    @Override
    public Map<String, AssetCacheEntity> getAssetCacheMap() {
        return assetCacheMap;
    }

    /**
     * Must follow every pauseAndRetrieveAssetFilePath, or queued disk work never runs.
     */
    @Override
    public void resumeDiskIOExecutor() {
        diskIoExecutor.resume();
    }

    @Override
    public void pauseDiskIOExecutor() {
        diskIoExecutor.pause();
    }

    /**
     * Marks a known asset as incomplete and saves the asset journal, so the next retain directive
     * downloads it again. An unknown key does nothing.
     */
    @Override
    public void setAssetIncomplete(String assetKey) {
        Utils.assertRunningOnMainThread();

        if (assetCacheMap != null) {
            AssetCacheEntity entity = assetCacheMap.get(assetKey);
            if (entity != null) {
                entity.setCacheComplete(false);
                saveCacheJournal(false,true);
            }
        }
    }
}
