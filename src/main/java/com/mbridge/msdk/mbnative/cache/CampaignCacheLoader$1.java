/*
 * Runs the captured list through the loader's database in list order. Each campaign object is
 * changed in place, so the caller's list also sees level 1.
 */
package com.mbridge.msdk.mbnative.cache;

import com.mbridge.msdk.foundation.entity.CampaignEx;

import java.util.List;

/**
 * The saving half of storeCampaignsAsync, run on the SDK's worker: every campaign goes to level 1.
 */
final class CampaignCacheLoader$1 implements Runnable {
    final CampaignCacheLoader loader;
    final List campaigns;
    final String unitId;

    CampaignCacheLoader$1(CampaignCacheLoader loader, List campaigns, String unitId) {
        this.loader = loader;
        this.campaigns = campaigns;
        this.unitId = unitId;
    }

    @Override
    public final void run() {
        for (int i = 0; i < campaigns.size(); i++) {
            // The list is raw, so an element that is not a CampaignEx throws ClassCastException
            // here, and the earlier ones stay saved.
            CampaignEx campaignEx = (CampaignEx) campaigns.get(i);
            campaignEx.setCacheLevel(1);
            loader.campaignDb.saveCampaign(campaignEx, unitId, 1);
        }
    }
}
