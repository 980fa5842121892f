@file:OptIn(ExperimentalCoroutinesApi::class)

package app.concurrency

import kotlinx.coroutines.CopyableThrowable
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.ExecutorService

/** kotlinx-coroutines' dispatcher over an executor; close() shuts the executor down. */
typealias Dispatcher = ExecutorCoroutineDispatcher

/** kotlinx-coroutines' Job. */
typealias JobHandle = Job

/** kotlinx-coroutines' CopyableThrowable. */
typealias Copyable<T> = CopyableThrowable<T>

/** kotlinx-coroutines' asCoroutineDispatcher. */
fun ExecutorService.asDispatcher(): Dispatcher = asCoroutineDispatcher()
