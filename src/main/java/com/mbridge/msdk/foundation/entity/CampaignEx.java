package com.mbridge.msdk.foundation.entity;

import android.text.TextUtils;

import com.mbridge.msdk.out.Campaign;

/**
 * The SDK's full campaign: where it is cached (cache level 1 fresh, 2 long-term), the unit and ad
 * type it was requested for, the request it came with, and how long its video must be watched (in
 * seconds). A campaign with a bid token came from a bidding request.
 */
public class CampaignEx extends Campaign {
    /**
     * Matched by CampaignDao.hasCampaign along with id, unit, level, type and bid.
     */
    private int tab;
    /**
     * Stored by CampaignDao as the level column and read back from it.
     */
    private int cacheLevel;
    private String campaignUnitId;
    private int adType;
    private String requestId;
    private String bidToken;
    private int videoCompleteTime;

    public int getTab() {
        return tab;
    }

    public void setTab(int tab) {
        this.tab = tab;
    }

    public int getCacheLevel() {
        return cacheLevel;
    }

    public void setCacheLevel(int cacheLevel) {
        this.cacheLevel = cacheLevel;
    }

    public String getCampaignUnitId() {
        return campaignUnitId;
    }

    public void setCampaignUnitId(String campaignUnitId) {
        this.campaignUnitId = campaignUnitId;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getBidToken() {
        return bidToken;
    }

    public void setBidToken(String bidToken) {
        this.bidToken = bidToken;
    }

    public boolean isBidCampaign() {
        // A null or empty token means the campaign is not from bidding. CampaignDao stores this as
        // the bid column.
        return !TextUtils.isEmpty(bidToken);
    }

    public int getVideoCompleteTime() {
        return videoCompleteTime;
    }

    public void setVideoCompleteTime(int videoCompleteTime) {
        this.videoCompleteTime = videoCompleteTime;
    }
}
