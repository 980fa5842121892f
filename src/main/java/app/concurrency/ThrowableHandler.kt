/*
 * Adapts a lambda into a ThrowableCallback by forwarding each throwable to it.
 */
package app.concurrency

internal class ThrowableHandler(private val handler: (Throwable) -> Unit) : ThrowableCallback() {
    override fun handle(e: Throwable) {
        handler.invoke(e)
    }
}
