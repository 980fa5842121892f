/*
 * Unit tests for the concurrency helpers, the Event wrapper and the ClientInfo value class, with
 * each test building its own objects so that no state carries between them. The pool test runs
 * inside runBlocking and moves work into each pool with withContext or async. Every pool it
 * creates is closed by use before the next check begins.
 */
package library

import app.clientinfo.ClientInfo
import app.concurrency.JobCancellationException
import app.concurrency.ThrowableHandler
import app.concurrency.createScheduledPool
import app.concurrency.createSinglePool
import app.event.Event
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch

class ConcurrencyAndEventTest {
    // Coroutines' debug mode (on under tests) appends " @coroutine#N" to the thread name.
    private fun threadName() = Thread.currentThread().name.substringBefore(" @")

    @Test
    fun poolsRunOnNamedDaemonThreads() = runBlocking {
        // use closes the pool when the block ends, even when an assertion inside it throws.
        createSinglePool("solo").use { single ->
            assertEquals("solo" to true, withContext(single) { threadName() to Thread.currentThread().isDaemon })
        }
        createScheduledPool(2, "w").use { pool ->
            // Both tasks wait for each other, so they must run on the two threads at once.
            val latch = CountDownLatch(2)
            // If the pool ran both tasks on one thread, the first await would never return, so the
            // test would hang rather than fail.
            val names = List(2) { async(pool) { latch.countDown(); latch.await(); threadName() } }.awaitAll()
            // The names are compared as a set because which task runs on which thread is not
            // fixed; each name is the given prefix, a dash and an index counted from 1.
            assertEquals(setOf("w-1", "w-2"), names.toSet())
        }
        // A pool size below one is expected to be refused at creation with
        // IllegalArgumentException.
        for (bad in listOf(0, -1)) {
            assertThrows(IllegalArgumentException::class.java) { createScheduledPool(bad, "bad") }
        }
    }

    @Test
    fun cancellationCopiedWithJobAndCause() {
        val job = Job()
        val original = JobCancellationException("stopped", job)
        // The copy is expected to keep the message and the same Job, and to hold the original
        // exception as its cause.
        val copy = original.createCopy()
        assertEquals("stopped", copy.message)
        assertSame(job, copy.job)
        assertSame(original, copy.cause)
        var got: Throwable? = null
        // ThrowableHandler is built from a lambda, so it is a single-method interface, and handle
        // is expected to pass the throwable through unchanged.
        ThrowableHandler { got = it }.handle(original)
        assertSame(original, got)
    }

    @Test
    fun eventRefusesNulls() {
        // Int::class.javaObjectType is java.lang.Integer, which is why the printed type is that
        // class and not the primitive int.
        assertEquals("Event{type: class java.lang.Integer, payload: 4}", Event(Int::class.javaObjectType, 4).toString())
        // A null payload and a null type are each expected to throw NullPointerException at
        // construction.
        assertThrows(NullPointerException::class.java) { Event(String::class.java, null) }
        assertThrows(NullPointerException::class.java) { Event<String>(null, "x") }
    }

    /**
     * Every field except applicationBuild and country is fixed, so two results can differ only in
     * those two fields.
     */
    private fun info(build: String?, country: String? = "IN") = ClientInfo.builder().setSdkVersion(35).setModel("m")
        .setHardware("h").setDevice("d").setProduct("p").setOsBuild("o").setManufacturer("a").setFingerprint("f")
        .setLocale("l").setCountry(country).setMccMnc("c").setApplicationBuild(build).build()

    @Test
    fun clientInfoBuiltComparedAndPrinted() {
        val a = info("1")
        assertEquals(a, info("1"))
        assertEquals(a.hashCode(), info("1").hashCode())
        assertNotEquals(a, info("2"))
        assertNotEquals(a, info(null))
        // A null country differs from "IN" while two null countries compare equal, so equals
        // treats null as a value in its own right.
        assertNotEquals(info(null, null), info(null))
        assertEquals(info(null, null), info(null, null))
        assertTrue(a.toString().endsWith("locale=l, country=IN, mccMnc=c, applicationBuild=1}"))
        assertEquals("m" to "h", a.model to a.hardware)
    }
}
