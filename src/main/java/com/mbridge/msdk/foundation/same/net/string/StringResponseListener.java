/*
 * Adapts a string network request listener to two simpler callbacks: a successful response hands
 * its result string to onData, and an error is turned into a message for onFailure.
 */
package com.mbridge.msdk.foundation.same.net.string;

import com.mbridge.msdk.foundation.same.net.BaseRequestListener;
import com.mbridge.msdk.foundation.same.net.NetResponse;
import com.mbridge.msdk.foundation.same.net.error.NetError;
import com.mbridge.msdk.foundation.same.net.message.NetErrorMessages;

public abstract class StringResponseListener extends BaseRequestListener<String> {
    private static final String TAG = "a";

    public abstract void onData(String data);

    public abstract void onFailure(String message);

    @Override
    public void onSuccess(NetResponse<String> response) {
        // A null response calls neither callback.
        if (response != null) {
            String data = response.result;
            onData(data);
        }
    }

    @Override
    public void onError(NetError error) {
        onFailure(NetErrorMessages.getMessage(error));
    }
}
