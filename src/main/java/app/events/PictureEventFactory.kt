/*
 * A shared function instance that turns an ad id and a URL into a StorePictureEvent.
 */
package app.events

class PictureEventFactory: (String, String) -> AdEvent {

    companion object {
        val instance = PictureEventFactory()
    }

    override fun invoke(id: String, url: String) = AdEvent.StorePictureEvent(id, url)
}
