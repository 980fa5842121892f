/*
 * Builds scheduled thread pools wrapped as Dispatchers, with daemon threads so that the pools do
 * not keep the JVM running.
 */
package app.concurrency

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Creates a single-thread pool.
 */
fun createSinglePool(
    name: String,
): Dispatcher = createScheduledPool(1, name)

fun createScheduledPool(
    threads: Int,
    name: String,
): Dispatcher {
    require(threads >= 1) {
        "Expected at least one thread, but $threads specified"
    }
    val threadId = AtomicInteger()
    return Executors.newScheduledThreadPool(threads) { r ->
        Thread(r, if (threads == 1) name else "$name-${threadId.incrementAndGet()}").apply {
            isDaemon = true
        }
    }.asDispatcher()
}
