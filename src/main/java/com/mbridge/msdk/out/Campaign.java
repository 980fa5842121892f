package com.mbridge.msdk.out;

/**
 * A campaign as the host app sees it: its id, its type and when it was received (milliseconds
 * since the epoch).
 */
public class Campaign {
    /**
     * Null until setId is called; nothing in this class checks it.
     */
    private String id;
    private int type;
    /**
     * Milliseconds since the epoch; stays 0 until setTimestamp is called.
     */
    private long timestamp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
