package com.mbridge.msdk.videocommon.listener;

/**
 * Hears whether a video job succeeded or failed, with a message.
 */
public interface VideoCommonListener {
    /**
     * Only a message is passed, so success and failure differ by method alone.
     */
    void onSuccess(String message);

    void onFailed(String message);
}
