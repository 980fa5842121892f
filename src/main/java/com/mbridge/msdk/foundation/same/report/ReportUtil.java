package com.mbridge.msdk.foundation.same.report;

import android.net.Uri;

import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.tools.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SDK's report upload to the ad service, which this build does not reach: each
 * report is encoded as the query it would be sent as, logged and queued until taken.
 */
public final class ReportUtil {
    private static final String TAG = "ReportUtil";
    /**
     * Guarded by the class lock; send and takeReports are the only synchronized methods that touch
     * it.
     */
    private static final List<String> queue = new ArrayList<>();

    private ReportUtil() {
    }

    /** An event of a unit's feedback button. */
    public static void report(CampaignEx campaign, String unitId, String requestId, String localRequestId, String url, int status, int adType, int type) {
        // A null campaign gives an empty cid, null strings become empty values, and the ints are
        // written in decimal.
        send(new Uri.Builder().appendQueryParameter("key", "unit_event")
                .appendQueryParameter("cid", campaign != null ? campaign.getId() : "")
                .appendQueryParameter("unit_id", text(unitId))
                .appendQueryParameter("rid", text(requestId))
                .appendQueryParameter("local_rid", text(localRequestId))
                .appendQueryParameter("url", text(url))
                .appendQueryParameter("status", String.valueOf(status))
                .appendQueryParameter("ad_type", String.valueOf(adType))
                .appendQueryParameter("type", String.valueOf(type)));
    }

    /** The outcome of the reward pop-up: result 1 received, 2 failed. */
    public static void reportAcquireRewardResult(CampaignEx campaign, String unitId, int rewardPopType, int result, String message) {
        send(new Uri.Builder().appendQueryParameter("key", "acquire_reward")
                .appendQueryParameter("cid", campaign != null ? campaign.getId() : "")
                .appendQueryParameter("unit_id", text(unitId))
                .appendQueryParameter("pop_type", String.valueOf(rewardPopType))
                .appendQueryParameter("result", String.valueOf(result))
                .appendQueryParameter("msg", text(message)));
    }

    /** The reports queued so far, oldest first; the queue is emptied. */
    public static synchronized List<String> takeReports() {
        // Copied before clearing, so the returned list does not change when later reports are
        // queued.
        List<String> reports = new ArrayList<>(queue);
        queue.clear();
        return reports;
    }

    private static String text(String value) {
        return value != null ? value : "";
    }

    private static synchronized void send(Uri.Builder report) {
        // The builder has no scheme or path, so only the percent-encoded query, such as
        // "key=unit_event&cid=...", is kept.
        String query = report.build().getEncodedQuery();
        LogUtil.d(TAG, query);
        queue.add(query);
    }
}
