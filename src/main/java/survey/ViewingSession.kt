/*
 * Holds a viewing's id, completion URL, position, length and URLs.
 */
package survey

class ViewingSession(
    val completionUrl: String,
    val viewingId: String,
    val positionSeconds: Int,
    val lengthSeconds: Int,
    val urls: List<ViewingUrl>,
)
