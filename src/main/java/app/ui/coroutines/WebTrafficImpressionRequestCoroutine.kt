/*
 * Sends one impression for the given URL through the web traffic controller's impression tracker
 * each time it is invoked.
 */
package app.ui.coroutines

import com.hyprmx.android.sdk.activity.HyprMXWebTrafficViewController

class WebTrafficImpressionRequestCoroutine(
    private val controller: HyprMXWebTrafficViewController,
    private val url: String
) {

    suspend operator fun invoke() {
        controller.impressionTracker.trackImpression(url)
    }
}
