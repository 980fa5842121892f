package analytics

import jsengine.JsEngine

/**
 * Tracking calls are evaluated against the JS object named HYPRPresentationController.
 */
internal fun create(
    jsEngine: JsEngine,
    distributorId: String,
    userId: String,
    offerType: String
): AdProgressTracking = DefaultAdProgressTracking(
    jsEngine,
    distributorId,
    userId,
    offerType,
    "HYPRPresentationController"
)
