package app.concurrency

import java.util.concurrent.CancellationException

/**
 * Cancellation exception that carries the [JobHandle] it belongs to.
 */
class JobCancellationException(
    message: String,
    @Transient @JvmField val job: JobHandle?
) : CancellationException(message), Copyable<JobCancellationException> {

    constructor(message: String): this(message, null)

    /**
     * Creates a copy with the same message and job, caused by this exception.
     */
    override fun createCopy(): JobCancellationException {
        // A null message becomes an empty string; the job reference is shared, not copied.
        val copy = JobCancellationException(message ?: "", job)
        // Chaining this exception as the cause keeps the original stack trace reachable from the
        // copy.
        copy.initCause(this)
        return copy
    }
}
