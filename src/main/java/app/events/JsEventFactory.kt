/*
 * A shared function instance that turns an ad id, a method and its args into an AppJsEvent.
 */
package app.events

class JsEventFactory: (String, String, String) -> AdEvent {

    companion object {
        val instance = JsEventFactory()
    }

    override fun invoke(id: String, method: String, args: String) = AdEvent.AppJsEvent(id, method, args)
}
