package app.concurrency

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * The SDK-wide scope; cancelling it stops everything launched in it. Its coroutines run on the
 * main thread, so the app's listeners hear the SDK there, in order; blocking work moves to IO.
 */
interface AppScope : CoroutineScope

/**
 * Its name becomes the scope's CoroutineName.
 */
class ScopeName(val name: String)

object ScopeFactory {
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings; each call returns a new
     * job.
     */
    fun defaultContext(): CoroutineContext = SupervisorJob() + Dispatchers.Main

    /**
     * Scopes made from the same context share its job, so cancelling one cancels them all.
     */
    fun createScope(context: CoroutineContext, name: ScopeName): AppScope = object : AppScope {
        override val coroutineContext: CoroutineContext = context + CoroutineName(name.name)
    }
}
