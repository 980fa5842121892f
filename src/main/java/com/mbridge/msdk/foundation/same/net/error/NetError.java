/*
 * Exception for a failed network request with an int code. Constants name timeout, missing
 * connection, server and parse failures. Either a message or a cause is given.
 */
package com.mbridge.msdk.foundation.same.net.error;

/**
 * A failed network request: an error code and, where known, the cause.
 */
public class NetError extends Exception {
    public static final int TIMEOUT = 1;
    public static final int NO_CONNECTION = 2;
    public static final int SERVER = 3;
    public static final int PARSE = 4;

    private final int errorCode;

    public NetError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public NetError(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return errorCode;
    }
}
