/*
 * A shared function instance that turns an ad id and an error message into a DisplayErrorEvent.
 */
package app.events

class ErrorEventFactory: (String, String) -> AdEvent {

    companion object {
        val instance = ErrorEventFactory()
    }

    override fun invoke(id: String, errorMessage: String) = AdEvent.DisplayErrorEvent(id, errorMessage)
}
