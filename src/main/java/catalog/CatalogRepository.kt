package catalog

/**
 * The catalog frames (HTML shown after an offer) kept per placement.
 */
class CatalogRepository {
    /**
     * Guards itself: every read and write synchronizes on this map. A later set replaces the
     * frame.
     */
    private val frames = HashMap<String, String>()

    /**
     * Null when no frame is stored for the placement.
     */
    operator fun get(placementName: String): String? = synchronized(frames) { frames[placementName] }

    operator fun set(placementName: String, frameHtml: String) {
        synchronized(frames) { frames[placementName] = frameHtml }
    }
}
