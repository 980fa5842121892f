/*
 * A shared function instance that turns an ad id and a URL into a ShowNativeBrowserEvent.
 */
package app.events

class NativeBrowserEventFactory: (String, String) -> AdEvent {

    companion object {
        val instance = NativeBrowserEventFactory()
    }

    override fun invoke(id: String, url: String) = AdEvent.ShowNativeBrowserEvent(id, url)
}
