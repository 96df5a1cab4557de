/*
 * Keeps two kinds of state. Per-slot statuses live in memory, keyed by partner ad source id.
 * Today's impression count is kept in the settings' store as a day string and a count string. The
 * count only holds while the stored day equals today's ISO date, so the first read on a new day
 * gives zero.
 */
package welrenex;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks each slot's status (SUCCESS until the slot is skipped, then FAILURE) and the impressions
 * shown today against the settings' ads per day.
 */
public final class FrequencyCapper {

    private static final Logger log = LoggerFactory.getLogger(FrequencyCapper.class);
    private final AdClientSettings settings;
    /**
     * A concurrent map, so status reads and recorded skips may come from different threads.
     */
    private final Map<Integer, Integer> statuses = new ConcurrentHashMap<Integer, Integer>();

    public FrequencyCapper(AdClientSettings settings) {
        this.settings = settings;
    }

    public int getStatus(AdRequestParams slot) {
        Integer status = statuses.get(slot.getPartnerAdSourceId());
        return status == null ? StatusCodes.SUCCESS : status;
    }

    public void recordSkip(AdRequestParams slot) {
        statuses.put(slot.getPartnerAdSourceId(), StatusCodes.FAILURE);
    }

    private int impressionsToday() {
        Serializable day = settings.store.get("postitial-impressions-day");
        Serializable count = settings.store.get("postitial-impressions");
        // A stored day other than today, or a missing count, gives 0. A count that is not a number
        // makes parseInt throw.
        if (!LocalDate.now().toString().equals(day) || count == null) {
            return 0;
        }
        return Integer.parseInt(count.toString());
    }

    public synchronized long remainingImpressions() {
        // For example, 5 ads per day with 7 shown gives 0, never a negative number.
        return Math.max(0, settings.getAdsDay() - impressionsToday());
    }

    /**
     * Synchronized with remainingImpressions, so two callers can't both read n and both write n+1.
     * A failed store write is logged, not thrown.
     */
    public synchronized void recordImpression() {
        int shown = impressionsToday() + 1;
        try {
            settings.store.put("postitial-impressions-day", LocalDate.now().toString());
            settings.store.put("postitial-impressions", String.valueOf(shown));
        } catch (AdClientException e) {
            log.error("ERROR saving impressions", e);
        }
    }
}
