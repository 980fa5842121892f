/*
 * Turns a NetError into readable text. It prefers a message and falls back to a fixed phrase for
 * the error code.
 */
package com.mbridge.msdk.foundation.same.net.message;

import com.mbridge.msdk.foundation.same.net.error.NetError;

/**
 * The text of a network error: its own message when it has one, else one for its code.
 */
public final class NetErrorMessages {
    private NetErrorMessages() {
    }

    public static String getMessage(NetError error) {
        if (error == null) {
            return "unknown error";
        }
        // When there is a cause, only the cause's message is used, even if the error has its own;
        // a timeout whose cause has no message gives "request timed out".
        String message = error.getCause() != null ? error.getCause().getMessage() : error.getMessage();
        if (message != null && !message.isEmpty()) {
            return message;
        }
        switch (error.getErrorCode()) {
            case NetError.TIMEOUT:
                return "request timed out";
            case NetError.NO_CONNECTION:
                return "no network connection";
            case NetError.SERVER:
                return "server error";
            case NetError.PARSE:
                return "response could not be parsed";
            default:
                // Unlisted codes include the number, e.g. code 7 gives "network error 7".
                return "network error " + error.getErrorCode();
        }
    }
}
