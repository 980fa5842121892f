/*
 * Keeps a two-level database cache of ad campaigns per unit id, limited to this loader's ad type,
 * through a shared CampaignDao. The store methods clear both levels for the unit and then write
 * the new list at level 1; the async one leaves the writing to a task on the shared executor.
 * loadValidCampaigns serves level 1 while it is fresh, and otherwise re-saves those rows as level
 * 2. loadLongTermCampaigns serves level 2 until it too expires and is deleted. Freshness comes
 * from isExpired, which compares the age of the first cached campaign with a lifetime taken from
 * the app's settings.
 */
package com.mbridge.msdk.mbnative.cache;

import android.text.TextUtils;

import com.mbridge.msdk.foundation.controller.SdkController;
import com.mbridge.msdk.foundation.db.CampaignDao;
import com.mbridge.msdk.foundation.db.DatabaseHelper;
import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.same.thread.ThreadManager;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.setting.SettingManager;
import com.mbridge.msdk.setting.UnitSettings;

import java.util.ArrayList;
import java.util.List;

public final class CampaignCacheLoader extends CacheLoader {
    CampaignDao campaignDb;
    /**
     * Ad type passed to the queries and removals, so different ad types under one unit id are kept
     * apart.
     */
    private int adType;

    public CampaignCacheLoader(int adType) {
        this.adType = adType;
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SdkController.getInstance().getContext());
        this.campaignDb = CampaignDao.getInstance(databaseHelper);
    }

    @Override
    public final Object loadValidCampaigns(Object unitIdObject, int count) {
        ArrayList result = null;
        String unitId = (String) unitIdObject;
        // Asks for up to count level 1 campaigns for this unit and ad type; a null result goes
        // straight to returning null.
        List cached = this.campaignDb.queryCampaigns(unitId, count, 1, adType);
        if (cached != null) {
            // The whole list is judged by the age of its first element, so all its rows are
            // treated as expired together.
            if (isExpired(cached, 1)) {
                for (int i = 0; i < cached.size(); i++) {
                    CampaignEx campaignEx = (CampaignEx) cached.get(i);
                    // Expired level 1 campaigns are not deleted but re-saved as level 2, so they
                    // can still be served by loadLongTermCampaigns.
                    campaignEx.setCacheLevel(2);
                    this.campaignDb.saveCampaign(campaignEx, unitId, 2);
                }
            } else {
                result = new ArrayList();
                result.addAll(cached);
            }
        }
        // Null when nothing was found or the rows had expired; an empty list from the DAO counts
        // as not expired and comes back as an empty ArrayList.
        return result;
    }

    @Override
    public final Object loadLongTermCampaigns(Object unitIdObject, int count) {
        List list = this.campaignDb.queryCampaigns((String) unitIdObject, count, 2, adType);
        if (list == null) {
            return null;
        }
        // Expired rows are deleted for the whole unit and ad type, not only the count that were
        // read, and null is returned.
        if (isExpired(list, 2)) {
            this.campaignDb.deleteCampaigns((String) unitIdObject, 2, adType);
        } else {
            ArrayList result = new ArrayList();
            result.addAll(list);
            return result;
        }
        return null;
    }

    @Override
    public final void storeCampaigns(Object unitIdObject, Object campaignsObject) {
        String unitId = (String) unitIdObject;
        List campaigns = (List) campaignsObject;
        if (!TextUtils.isEmpty(unitId)) {
            if (campaigns != null) {
                if (campaigns.size() > 0) {
                    // Both levels are cleared first so the new list replaces older and long-term
                    // entries; a null or empty list or an empty unit id leaves the cache
                    // untouched.
                    this.campaignDb.removeCampaigns(unitId, 1, adType, false);
                    this.campaignDb.removeCampaigns(unitId, 2, adType, false);
                    for (int i = 0; i < campaigns.size(); i++) {
                        CampaignEx campaignEx = (CampaignEx) campaigns.get(i);
                        campaignEx.setCacheLevel(1);
                        this.campaignDb.saveCampaign(campaignEx, unitId, 1);
                    }
                }
            }
        }
    }

    @Override
    public final void storeCampaignsAsync(Object unitIdObject, Object campaignsObject, String tag) {
        boolean hasTag = !TextUtils.isEmpty(tag);
        String unitId = (String) unitIdObject;
        List campaigns = (List) campaignsObject;
        if (!TextUtils.isEmpty(unitId)) {
            if (campaigns != null) {
                if (campaigns.size() > 0) {
                    // These removals run on the calling thread before the task is queued; the tag
                    // flag is passed only to them.
                    this.campaignDb.removeCampaigns(unitId, 1, adType, hasTag);
                    this.campaignDb.removeCampaigns(unitId, 2, adType, hasTag);
                    ThreadManager.getExecutor().execute(new CampaignCacheLoader$1(this, campaigns, unitId));
                }
            }
        }
    }

    // cache lifetimes from the settings are given in seconds
    private boolean isExpired(List<CampaignEx> campaigns, int cacheLevel) {
        // Example at level 1 with a valid cache time of 3600: the timeout is 3,600,000 ms, and a
        // first timestamp of 1,000,000 with a now of 4,700,000 gives 3,700,000 elapsed, which is
        // expired. An elapsed time equal to the timeout is not expired. A null or empty list is
        // never expired, and a level other than 1 or 2 keeps a timeout of 0.
        boolean expired = false;
        if (!(campaigns == null || campaigns.isEmpty())) {
            long now = System.currentTimeMillis();
            long timestamp = campaigns.get(0).getTimestamp();
            long timeout = 0;
            UnitSettings unitSetting;
            if (cacheLevel == 1) {
                // Uses the settings for the current app id, falling back to the defaults when null
                // is returned.
                unitSetting = SettingManager.getInstance().getSettings(SdkController.getInstance().getAppId());
                if (unitSetting == null) {
                    unitSetting = SettingManager.getInstance().getDefaultSettings();
                }
                timeout = unitSetting.getValidCacheTime();
                timeout *= 1000;
            } else if (cacheLevel == 2) {
                unitSetting = SettingManager.getInstance().getSettings(SdkController.getInstance().getAppId());
                if (unitSetting == null) {
                    unitSetting = SettingManager.getInstance().getDefaultSettings();
                }
                timeout = unitSetting.getLongTermCacheTime();
                timeout *= 1000;
            }
            long elapsed = now - timestamp;
            if (elapsed > timeout) {
                expired = true;
            }
        }
        return expired;
    }

    @Override
    public final void saveCampaign(String unitId, Campaign campaign, String tag) {
        // The tag flag affects only the existence check and the removal.
        boolean hasTag = !TextUtils.isEmpty(tag);
        if (campaign != null) {
            if (!TextUtils.isEmpty(unitId)) {
                try {
                    CampaignEx campaignEx = (CampaignEx) campaign;
                    // An existing match is removed before the campaign is written. Any failure,
                    // such as a campaign that is not a CampaignEx, is printed and ignored.
                    if (this.campaignDb.hasCampaign(campaignEx.getId(), campaignEx.getTab(), unitId, campaignEx.getCacheLevel(), campaignEx.getType(), hasTag)) {
                        this.campaignDb.removeCampaign(campaignEx.getId(), unitId, campaignEx.getCacheLevel(), adType, hasTag);
                    }
                    // Written at the campaign's own cache level rather than at a fixed one.
                    this.campaignDb.saveCampaign(campaignEx, unitId, campaignEx.getCacheLevel());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }
}
