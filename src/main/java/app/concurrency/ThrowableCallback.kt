package app.concurrency

/**
 * Receives throwables that are handed on for handling.
 */
abstract class ThrowableCallback {
    /**
     * Called with each throwable that is passed on; the subclass decides what happens to it.
     */
    abstract fun handle(e: Throwable)
}
