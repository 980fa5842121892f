/*
 * Checks how a string response listener sends network results to its two callbacks. The anonymous
 * subclass records each call with a "data:" or "failure:" prefix, so one list shows both the order
 * and the target.
 */
package com.mbridge.msdk.foundation.same.net.string;

import static org.junit.Assert.*;

import com.mbridge.msdk.foundation.same.net.NetResponse;
import com.mbridge.msdk.foundation.same.net.error.NetError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StringResponseListenerTest {
    private final List<String> calls = new ArrayList<>();
    private final StringResponseListener listener = new StringResponseListener() {
        @Override
        public void onData(String data) {
            calls.add("data:" + data);
        }

        @Override
        public void onFailure(String message) {
            calls.add("failure:" + message);
        }
    };

    @Test
    public void responseGoesToOnDataAndErrorToOnFailure() {
        listener.onSuccess(new NetResponse<>("{\"ok\":1}"));
        // A null response is expected to produce no callback, so the list ends up with only two
        // entries.
        listener.onSuccess(null);
        listener.onError(new NetError(NetError.SERVER, "HTTP 503"));
        assertEquals(List.of("data:{\"ok\":1}", "failure:HTTP 503"), calls);
    }

    @Test
    public void errorMessageComesFromTheCauseOrTheCode() {
        // The failure text is the cause's message when there is one. A null or empty message falls
        // back to text built from the code, for example "network error 77", and a null error gives
        // "unknown error".
        listener.onError(new NetError(NetError.NO_CONNECTION, new IOException("connection refused")));
        listener.onError(new NetError(NetError.TIMEOUT, (String) null));
        listener.onError(new NetError(77, ""));
        listener.onError(null);
        assertEquals(List.of("failure:connection refused", "failure:request timed out", "failure:network error 77",
                "failure:unknown error"), calls);
    }
}
