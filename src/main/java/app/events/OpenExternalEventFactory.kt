/*
 * A shared function instance that turns an ad id and a URL into an OpenExternalEvent.
 */
package app.events

class OpenExternalEventFactory: (String, String) -> AdEvent {

    companion object {
        val instance = OpenExternalEventFactory()
    }

    override fun invoke(id: String, url: String) = AdEvent.OpenExternalEvent(id, url)
}
