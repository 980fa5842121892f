/*
 * Creates the controller's Open Measurement session: it reads context and sessionData from the
 * controller, runs createOpenMeasurementSession on controller.dispatcher and stores the result in
 * controller.omSession.
 */
package app.om

import kotlinx.coroutines.withContext

/**
 * Custom coroutine helper for Open Measurement SDK Initialization
 */
internal class InitializeCoroutine(
    private val controller: DefaultOpenMeasurementController
) {
    suspend operator fun invoke() {
        val context = controller.context
        val sessionData = controller.sessionData
        controller.omSession =
            withContext(controller.dispatcher) {
                createOpenMeasurementSession(
                    sessionData, controller, context
                )
            }
    }
}
