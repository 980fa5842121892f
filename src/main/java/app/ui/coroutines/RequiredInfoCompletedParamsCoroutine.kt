/*
 * Reports a finished required information submission by merging the submitted fields with platform
 * data, preloaded VAST data and a fixed submission marker, then passing the combined parameters to
 * the listener as a string.
 */
package app.ui.coroutines

import params.CompositeQueryParameters
import params.MapQueryParameters
import params.StringQueryParameter

internal class RequiredInfoCompletedParamsCoroutine(
    private val queryParams: Map<String, String>,
    private val controller: RequiredInfoController
) {

    suspend operator fun invoke() {
        val response = CompositeQueryParameters(
            MapQueryParameters(queryParams),
            controller.platformData,
            controller.preloadedVastData,
            StringQueryParameter("userInfoSubmission")
        ).getParameters()
        controller.activityResultListener.requiredInfoPresentationCompleted(response.toString())
    }
}
