package survey

/**
 * A URL of a viewing session.
 */
class ViewingUrl(val url: String)
