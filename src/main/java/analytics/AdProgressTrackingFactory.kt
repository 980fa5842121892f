/*
 * Builds a DefaultAdProgressTracking from the given engine and identifiers, fixing the JavaScript
 * object name its calls target.
 */
package analytics

import js.JsEngine

internal object AdProgressTrackingFactory {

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
}
