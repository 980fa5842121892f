package com.mbridge.msdk.foundation.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mbridge.msdk.foundation.entity.CampaignEx;

import java.util.ArrayList;
import java.util.List;

/**
 * Cached campaigns per unit id and ad type. A campaign is held once per unit and ad type, at one
 * cache level; rows from bidding requests (campaigns with a bid token) are kept apart from the
 * others when removed.
 */
public final class CampaignDao {
    static final String TABLE = "campaign";
    /**
     * The key is id, unit and ad type. Saving the same campaign at another level replaces the row
     * and moves it there, so it is never held twice. Level and bid are not part of the key.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " (id TEXT NOT NULL, unit_id TEXT NOT NULL,"
            + " ad_type INTEGER, level INTEGER, type INTEGER, tab INTEGER, bid INTEGER, ts INTEGER,"
            + " bid_token TEXT,"
            + " UNIQUE (id, unit_id, ad_type) ON CONFLICT REPLACE)";
    /**
     * One DAO per helper: asking with a different helper replaces it.
     */
    private static CampaignDao instance;
    private final DatabaseHelper helper;

    private CampaignDao(DatabaseHelper helper) {
        this.helper = helper;
    }

    public static synchronized CampaignDao getInstance(DatabaseHelper helper) {
        // Helpers are compared by identity, and the earlier DAO is dropped.
        if (instance == null || instance.helper != helper) {
            instance = new CampaignDao(helper);
        }
        return instance;
    }

    /**
     * Up to count campaigns (all when count is not positive) of the unit at the level, oldest
     * first; null when there are none.
     */
    public final synchronized List<CampaignEx> queryCampaigns(String unitId, int count, int level, int adType) {
        // A null limit leaves out the LIMIT clause, so all rows come back.
        String limit = count > 0 ? String.valueOf(count) : null;
        List<CampaignEx> campaigns = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, null, "unit_id = ? AND level = ? AND ad_type = ?",
                new String[]{unitId, String.valueOf(level), String.valueOf(adType)}, null, null, "ts, rowid", limit)) {
            while (cursor.moveToNext()) {
                campaigns.add(read(cursor));
            }
        }
        // An empty result gives null, not an empty list.
        return campaigns.isEmpty() ? null : campaigns;
    }

    /**
     * Writes the campaign for the unit at the level, replacing the unit's earlier copy of it.
     */
    public final synchronized void saveCampaign(CampaignEx campaign, String unitId, int level) {
        ContentValues values = new ContentValues();
        values.put("id", campaign.getId());
        values.put("unit_id", unitId);
        values.put("ad_type", campaign.getAdType());
        values.put("level", level);
        values.put("type", campaign.getType());
        values.put("tab", campaign.getTab());
        // Stored as 1 or 0, the values that the bid filters below compare against.
        values.put("bid", campaign.isBidCampaign() ? 1 : 0);
        values.put("ts", campaign.getTimestamp());
        values.put("bid_token", campaign.getBidToken());
        // CONFLICT_REPLACE matches the table's ON CONFLICT REPLACE: the old row is deleted and the
        // new one inserted.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Deletes every campaign of the unit at the level. */
    public final synchronized void deleteCampaigns(String unitId, int level, int adType) {
        // Both bidding and non-bidding rows go.
        helper.getWritableDatabase().delete(TABLE, "unit_id = ? AND level = ? AND ad_type = ?",
                new String[]{unitId, String.valueOf(level), String.valueOf(adType)});
    }

    /** Deletes the unit's campaigns at the level that are (bid) or are not (!bid) from bidding. */
    public final synchronized void removeCampaigns(String unitId, int level, int adType, boolean bid) {
        helper.getWritableDatabase().delete(TABLE, "unit_id = ? AND level = ? AND ad_type = ? AND bid = ?",
                new String[]{unitId, String.valueOf(level), String.valueOf(adType), bid ? "1" : "0"});
    }

    /**
     * Filters on type, not ad_type, and on tab. The limit of "1" is there because only whether a
     * row exists matters.
     */
    public final synchronized boolean hasCampaign(String id, int tab, String unitId, int level, int type, boolean bid) {
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"id"},
                "id = ? AND tab = ? AND unit_id = ? AND level = ? AND type = ? AND bid = ?",
                new String[]{id, String.valueOf(tab), unitId, String.valueOf(level), String.valueOf(type), bid ? "1" : "0"},
                null, null, null, "1")) {
            return cursor.moveToFirst();
        }
    }

    public final synchronized void removeCampaign(String id, String unitId, int level, int adType, boolean bid) {
        helper.getWritableDatabase().delete(TABLE, "id = ? AND unit_id = ? AND level = ? AND ad_type = ? AND bid = ?",
                new String[]{id, unitId, String.valueOf(level), String.valueOf(adType), bid ? "1" : "0"});
    }

    /**
     * The bid flag is not read back, because isBidCampaign derives it from the bid token. unit_id
     * is not copied into the campaign.
     */
    private static CampaignEx read(Cursor cursor) {
        CampaignEx campaign = new CampaignEx();
        campaign.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
        campaign.setAdType(cursor.getInt(cursor.getColumnIndexOrThrow("ad_type")));
        campaign.setCacheLevel(cursor.getInt(cursor.getColumnIndexOrThrow("level")));
        campaign.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        campaign.setTab(cursor.getInt(cursor.getColumnIndexOrThrow("tab")));
        campaign.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("ts")));
        campaign.setBidToken(cursor.getString(cursor.getColumnIndexOrThrow("bid_token")));
        return campaign;
    }
}
