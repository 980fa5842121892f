package com.hyprmx.android.sdk.utility

/**
 * Types of client errors reported to the ad server.
 */
enum class ClientErrorType {
    INVALID_ENDPOINT,
    /**
     * NOT_ON_MAIN_THREAD and SHOULD_NEVER_BE_CALLED are the types that DefaultThreadAssert
     * reports.
     */
    NOT_ON_MAIN_THREAD,
    SHOULD_NEVER_BE_CALLED,
    JS_EXCEPTION,
    h,
    l,
    HYPRErrorAdDisplay
}
