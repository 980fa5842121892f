package app.concurrency

import kotlinx.coroutines.Job

/** A running native timer. */
typealias TimerJob = Job
