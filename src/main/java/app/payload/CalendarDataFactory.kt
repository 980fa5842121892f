/*
 * Function object that builds a BrowserEvent.CalendarData from an id and a calendar data string.
 */
package app.payload

object CalendarDataFactory:(String, String) -> BrowserEvent.CalendarData {
    override operator fun invoke(id: String, calData: String): BrowserEvent.CalendarData {
        return BrowserEvent.CalendarData(id,calData)
    }
}
