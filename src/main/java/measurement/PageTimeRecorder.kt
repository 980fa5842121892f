package measurement

import kotlinx.coroutines.CoroutineScope
import tracking.EventController

/**
 * Records how long an ad's pages are shown.
 */
interface PageTimeRecorder

/**
 * Declares no members; the controller and scope are only stored.
 */
class PageTimeRecorderImpl(private val eventController: EventController, private val scope: CoroutineScope) :
    PageTimeRecorder
