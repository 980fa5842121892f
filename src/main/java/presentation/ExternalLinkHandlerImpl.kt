package presentation

import events.EventBus
import js.JsEngine
import kotlinx.coroutines.CoroutineScope

/**
 * [ExternalLinkHandler] over the module's event bus, engine and scope.
 */
class ExternalLinkHandlerImpl(
    private val eventBus: EventBus,
    private val jsEngine: JsEngine,
    private val scope: CoroutineScope
) : ExternalLinkHandler
