package com.mbridge.msdk.foundation.same.net;

/**
 * A successful network answer, parsed to its result type.
 */
public final class NetResponse<T> {
    /**
     * May be null; StringResponseListener passes it to onData unchanged.
     */
    public final T result;

    public NetResponse(T result) {
        this.result = result;
    }
}
