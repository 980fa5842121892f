package com.hyprmx.android.sdk.core

/**
 * The steps of the SDK's initialization.
 */
enum class HyprMXState {
    NOT_INITIALIZED,
    INITIALIZING,
    INITIALIZATION_FAILED,
    INITIALIZATION_COMPLETE
}
