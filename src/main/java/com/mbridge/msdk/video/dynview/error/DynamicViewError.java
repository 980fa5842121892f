package com.mbridge.msdk.video.dynview.error;

/**
 * Why a dynamic view could not be built.
 */
public final class DynamicViewError {
    /**
     * Free text for logs, for example "unknown template 3".
     */
    private final String errorMessage;

    public DynamicViewError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }
}
