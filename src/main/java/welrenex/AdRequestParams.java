/*
 * Holds one configuration slot as final fields set once by the constructor. Several getters read
 * fields under different names: getChance returns firstPercentage, getFallbackChance returns
 * subsequentPercentage, and getExpirySeconds returns refreshInterval. getConfig and getExtra both
 * return partnerAdSourceAccountId. The ad type list is stored as passed in, and each caller gets a
 * fresh copy of it.
 */
package welrenex;

import java.util.ArrayList;
import java.util.List;

/**
 * One slot of the configuration: which ad source to ask, for which ad types, how often and in
 * which group.
 */
public final class AdRequestParams {

    /**
     * Compared against DeviceAdContext's module table to choose the module.
     */
    private final int sourceTypeID;
    private final int partnerAdSourceId;
    private final String partnerAdSourceAccountId;
    private final int priority;
    /**
     * Read out through getExpirySeconds.
     */
    private final int refreshInterval;
    /**
     * This is an ordered list of ad type ids, exposed only through the copies that getAdTypes
     * makes.
     */
    private final List<Integer> adTypePriority;
    private final int triggerID;
    /**
     * getChance returns this value, and getFallbackChance returns subsequentPercentage.
     */
    private final int firstPercentage;
    private final int subsequentPercentage;
    private final boolean kitkatRMEnable;
    private final int groupID;
    private final int groupWeight;

    public AdRequestParams(int sourceTypeID, int partnerAdSourceId, String partnerAdSourceAccountId, int priority,
                           int refreshInterval, List<Integer> adTypePriority, int triggerID, int firstPercentage,
                           int subsequentPercentage, boolean kitkatRMEnable, int groupID, int groupWeight) {
        this.sourceTypeID = sourceTypeID;
        this.partnerAdSourceId = partnerAdSourceId;
        this.partnerAdSourceAccountId = partnerAdSourceAccountId;
        this.priority = priority;
        this.refreshInterval = refreshInterval;
        this.adTypePriority = adTypePriority;
        this.triggerID = triggerID;
        this.firstPercentage = firstPercentage;
        this.subsequentPercentage = subsequentPercentage;
        this.kitkatRMEnable = kitkatRMEnable;
        this.groupID = groupID;
        this.groupWeight = groupWeight;
    }

    public int getTriggerId() {
        return triggerID;
    }

    /** Which module serves the slot. */
    public int getSourceTypeId() {
        return sourceTypeID;
    }

    public int getPartnerAdSourceId() {
        return partnerAdSourceId;
    }

    public int getGroupWeight() {
        return groupWeight;
    }

    public boolean isKitkatRmEnabled() {
        return kitkatRMEnable;
    }

    /**
     * A copy for each load to take the types from, so the slot keeps all of its own.
     */
    public List<Integer> getAdTypes() {
        return new ArrayList<Integer>(adTypePriority);
    }

    public int getChance() {
        return firstPercentage;
    }

    public int getFallbackChance() {
        return subsequentPercentage;
    }

    public int getGroup() {
        return groupID;
    }

    public int getPriority() {
        return priority;
    }

    /** The slot's "k=v;k=v" settings. */
    public String getConfig() {
        // getExtra returns this same string.
        return partnerAdSourceAccountId;
    }

    public String getExtra() {
        return partnerAdSourceAccountId;
    }

    public int getExpirySeconds() {
        return refreshInterval;
    }
}
