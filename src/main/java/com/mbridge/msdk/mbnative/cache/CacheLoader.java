package com.mbridge.msdk.mbnative.cache;

import com.mbridge.msdk.out.Campaign;

/**
 * A store of campaigns per unit id with a fresh and a long-term level.
 */
public abstract class CacheLoader {
    /**
     * Keys and results are Objects; CampaignCacheLoader casts them to String and List, so other
     * types throw ClassCastException.
     */
    public abstract Object loadValidCampaigns(Object unitId, int count);

    public abstract Object loadLongTermCampaigns(Object unitId, int count);

    public abstract void storeCampaigns(Object unitId, Object campaigns);

    public abstract void storeCampaignsAsync(Object unitId, Object campaigns, String tag);

    public abstract void saveCampaign(String unitId, Campaign campaign, String tag);
}
