package com.mbridge.msdk.foundation.same.net;

import com.mbridge.msdk.foundation.same.net.error.NetError;

/**
 * Hears how a network request ended.
 */
public abstract class BaseRequestListener<T> {
    /**
     * Receives the parsed answer of a request that succeeded.
     */
    public abstract void onSuccess(NetResponse<T> response);

    /**
     * Receives the failure; its error code tells which kind it was.
     */
    public abstract void onError(NetError error);
}
