package app.updates

import app.controller.tasks.HyprMXController

/**
 * The result of switching to another core script: the controller now running it, or failure.
 */
sealed class UpdateCoreJsResponse {
    class Success(val controller: HyprMXController) : UpdateCoreJsResponse()
    /**
     * Failure carries no detail, so callers cannot tell why the switch did not happen.
     */
    object Failure : UpdateCoreJsResponse()
}
