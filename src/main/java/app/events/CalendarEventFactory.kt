/*
 * A shared function instance that turns an ad id and calendar data into a ShowCalendarEvent.
 */
package app.events

class CalendarEventFactory: (String, String) -> AdEvent {

    companion object {
        val instance = CalendarEventFactory()
    }

    override fun invoke(id: String, calData: String) = AdEvent.ShowCalendarEvent(id, calData)
}
