/*
 * A shared function instance that turns an ad id and a base ad id into a ShowBrowserEvent.
 */
package app.events

class BrowserEventFactory: (String, String) -> AdEvent {

    companion object {
        val instance = BrowserEventFactory()
    }

    override fun invoke(id: String, baseAdId: String) = AdEvent.ShowBrowserEvent(id, baseAdId)
}
