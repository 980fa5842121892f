package com.mbridge.msdk.reward.handler;

import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.mbnative.cache.CampaignCacheLoader;
import com.mbridge.msdk.videocommon.listener.VideoCommonListener;

import java.util.List;

/**
 * Handles a rewarded-video unit's loads: the campaigns a load returns are kept in the campaign
 * cache for the unit.
 */
public final class RewardHandler {
    private final String unitId;
    private final CampaignCacheLoader cacheLoader;

    public RewardHandler(String unitId, int adType) {
        this.unitId = unitId;
        this.cacheLoader = new CampaignCacheLoader(adType);
    }

    /** Caches the loaded campaigns; the load does not wait on or depend on the outcome. */
    public final void cacheCampaigns(List<CampaignEx> campaigns) {
        cacheCampaigns(campaigns, new RewardHandler$3(this));
    }

    private void cacheCampaigns(List<CampaignEx> campaigns, VideoCommonListener listener) {
        try {
            cacheLoader.storeCampaigns(unitId, campaigns);
            listener.onSuccess(unitId);
        } catch (RuntimeException e) {
            listener.onFailed(e.getMessage());
        }
    }
}
