package adunits;

import org.json.JSONObject;

import util.TimeUtil;

/**
 * One ad placement of the game: its index, name (also its placement name), ad type (1 interstitial,
 * 2 banner, 3 rewarded), the ad service's unit id, tracking network tag, source and slot; the price
 * settings that remote updates change; and the counters of its requests, loads, failures and views.
 */
public class AdUnit {

    private final int index;
    private final String name;
    private final int type;
    /**
     * Not final because update() can replace the service unit id. The other identity fields never
     * change.
     */
    private String adUnitId;
    private final String network;
    private final String source;
    private final int slot;

    /**
     * cpm and timestamp change only together, through setRevenue. A timestamp of 0 means no
     * revenue has been stored yet.
     */
    private double cpm = 0;
    private long timestamp = 0;
    /**
     * floorCpm is kept as the text received. floorTs and ceilTs record when an update last carried
     * floorCpm or ceilCpm, and the ceiling value itself is not kept.
     */
    private String floorCpm = "";
    private String floorLabel = "";
    private long floorTs = 0;
    private long ceilTs = 0;
    private int tier = 0;
    private String creative = "";
    private String updateTag = "";

    private int requests = 0;
    private int loads = 0;
    private int failures = 0;
    private int retries = 0;
    /**
     * requests only grows. attempts is cleared by recordView, and retries is cleared by
     * markLoaded.
     */
    private int attempts = 0;
    private int views = 0;
    private boolean requestLogged = false;
    private boolean tracked = false;
    private boolean priceChecked = false;

    public AdUnit(int index, String name, int type, String adUnitId, String network, String source, int slot) {
        this.index = index;
        this.name = name;
        this.type = type;
        this.adUnitId = adUnitId;
        this.network = network;
        this.source = source;
        this.slot = slot;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /**
     * getName and getPlacement return the same field, as do getAdUnitId and getId, and getNetwork
     * and getTrackName.
     */
    public String getPlacement() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getId() {
        return adUnitId;
    }

    public String getNetwork() {
        return network;
    }

    public String getTrackName() {
        return network;
    }

    public String getSource() {
        return source;
    }

    public int getSlot() {
        return slot;
    }

    /** Revenue per impression of the last loaded ad, and when it was stored (seconds). */
    public double getCpm() {
        return cpm;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setRevenue(double revenue) {
        cpm = revenue;
        timestamp = TimeUtil.currentTime();
    }

    public String getFloorCpm() {
        return floorCpm;
    }

    public String getFloorLabel() {
        return floorLabel;
    }

    public long getFloorTs() {
        return floorTs;
    }

    public long getCeilTs() {
        return ceilTs;
    }

    public int getTier() {
        return tier;
    }

    public String getCreative() {
        return creative;
    }

    public String getUpdateTag() {
        return updateTag;
    }

    /**
     * Applies a remote update: a JSON object with any of adUnitId, floorCpm, floorLabel, ceilCpm,
     * tier, creative and tag.
     */
    public void update(String section) throws Exception {
        // The text is parsed before any field is assigned, so malformed JSON throws and leaves the
        // unit unchanged.
        JSONObject json = new JSONObject(section);
        // Each absent key keeps the current value, so a partial update touches only the fields it
        // names.
        adUnitId = json.optString("adUnitId", adUnitId);
        if (json.has("floorCpm")) {
            floorCpm = json.getString("floorCpm");
            floorTs = TimeUtil.currentTime();
        }
        floorLabel = json.optString("floorLabel", floorLabel);
        if (json.has("ceilCpm")) ceilTs = TimeUtil.currentTime();
        tier = json.optInt("tier", tier);
        creative = json.optString("creative", creative);
        updateTag = json.optString("tag", updateTag);
    }

    /**
     * If a put throws, for example a NaN or infinite cpm, the exception is printed and the keys
     * added so far are returned.
     */
    public JSONObject getConfig() {
        JSONObject config = new JSONObject();
        try {
            config.put("index", index).put("name", name).put("type", type).put("adUnitId", adUnitId)
                    .put("network", network).put("source", source).put("slot", slot)
                    .put("cpm", cpm).put("floorCpm", floorCpm).put("tier", tier).put("tag", updateTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Clears requestLogged so that each new request can be logged once through markRequestLogged.
     */
    public void markRequested() {
        requests++;
        attempts++;
        requestLogged = false;
    }

    public void markRequestLogged() {
        requestLogged = true;
    }

    public int getRequestId() {
        return requests;
    }

    /** Requests since the last view. */
    public int getAttempt() {
        return attempts;
    }

    /** Answers (loads and failures) so far: the number of the latest one. */
    public int getSequence() {
        // For example, 3 loads and 2 failures give 5.
        return loads + failures;
    }

    public int getLoadCount() {
        return loads;
    }

    /**
     * A load clears the retry run. A failure adds to both the total and the current run.
     */
    public void markLoaded() {
        loads++;
        retries = 0;
    }

    public void markFailed() {
        failures++;
        retries++;
    }

    /** Failures since the last load. */
    public int getRetryCount() {
        return retries;
    }

    public void markTracked() {
        tracked = true;
    }

    public void markPriceChecked() {
        priceChecked = true;
    }

    public void recordView() {
        views++;
        attempts = 0;
    }

    @Override
    public String toString() {
        return name + "(" + adUnitId + ")";
    }
}
