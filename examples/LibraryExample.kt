/*
 * Calls each library piece in turn, on hand-made input, and prints what it returns or throws. The
 * sections are independent of each other: seeded random draws, ordering of issues, app signatures
 * set on the Robolectric package info, descriptor filters and a type adjuster, nullability report
 * levels and property names, a storage manager, thread pools used as coroutine contexts, and
 * cancellation and handler types. Events, client info equality and a text config reader follow.
 * Expected refusals are caught and printed by exception type, so an unexpected type fails the
 * test.
 */
import android.content.pm.Signature
import app.alerts.BlockingIssue
import app.alerts.Issue
import app.alerts.Severity
import app.alerts.typeToken
import app.clientinfo.ClientInfo
import app.concurrency.JobCancellationException
import app.concurrency.ThrowableHandler
import app.concurrency.createScheduledPool
import app.concurrency.createSinglePool
import app.config.ConfigSource
import app.descriptor.DescriptorFilter
import app.descriptor.TypeAdjuster
import app.descriptor.platformDependentFqName
import app.event.Event
import app.model.Annotations
import app.model.ClassDescriptor
import app.model.FunctionDescriptor
import app.name.ClassId
import app.name.FqName as DescriptorFqName
import app.signature.SignatureHelper
import app.types.KotlinType
import brareria.SamResolver
import brareria.SamWithReceiverAdapter
import core.Settings
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import names.FqName
import names.Name
import nullability.MapStateProvider
import nullability.NullabilityStateProvider
import nullability.ReportLevel
import nullability.getPropertyNames
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import random.AbstractRandom
import random.nextIntInRange
import storage.LockBasedStorageManager
import kotlin.system.exitProcess

/**
 * Calls each library piece as a caller would, on input of its own, and prints the results.
 * Runs under Robolectric for SignatureHelper: `./run LibraryExample`.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {

    /** Draws from a seeded java.util.Random, so every run prints the same numbers. */
    class SeededRandom(seed: Long) : AbstractRandom() {
        /**
         * Built once from the seed, so all draws in a run come from one java.util.Random sequence,
         * and the same seed repeats that sequence on every run.
         */
        private val random = java.util.Random(seed)
        override fun implementation() = random
    }

    class Alert(override val severity: Severity, override val isDismissible: Boolean, val text: String) : Issue() {
        /**
         * Adds ", dismissible" only when the flag is set; for example, Alert(WARNING, true, "low
         * storage") prints "low storage(WARNING, dismissible)".
         */
        override fun toString() = "$text($severity${if (isDismissible) ", dismissible" else ""})"
    }

    class Outage(override val severity: Severity, val text: String) : BlockingIssue() {
        /**
         * Always prints "blocking" after the severity, since an Outage has no dismissible flag of
         * its own.
         */
        override fun toString() = "$text($severity, blocking)"
    }

    /** Settings read from "key=value" lines. */
    class LineSettings(val values: Map<String, String>) : Settings

    class TextConfig(private val text: String) : ConfigSource {
        /**
         * Keeps only lines containing '=', splits each at its first '=' and trims both sides. So
         * "# example" is dropped, "hints= on" gives hints to "on", and a value that itself
         * contains '=' keeps the rest of the line. associate keeps the last value for a repeated
         * key.
         */
        override fun getSettings() = LineSettings(text.lines().filter { '=' in it }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() })
    }

    @Test
    fun run() {
        println("== random")
        val dice = SeededRandom(2026)
        // Ten successive draws from the same seeded sequence.
        println("ten rolls of 1..6: " + List(10) { dice.nextIntInRange(1..6) })
        // Probes the top of the Int range, where computing last + 1 would wrap around.
        println("from Int.MAX_VALUE-2..Int.MAX_VALUE: " + dice.nextIntInRange(Int.MAX_VALUE - 2..Int.MAX_VALUE))
        try {
            // 7..3 is an empty IntRange because first is greater than last.
            dice.nextIntInRange(7..3)
        } catch (e: IllegalArgumentException) {
            println("7..3 refused: ${e.message}")
        }

        println("== alerts")
        // Three ERROR issues differ only in blocking and dismissible, so the sorted output shows
        // how ties between equal severities are ordered.
        val issues = listOf(
            Outage(Severity.ERROR, "server down"), Alert(Severity.HIDDEN, false, "debug note"),
            Alert(Severity.WARNING, true, "low storage"), Alert(Severity.ERROR, false, "sign-in expired"),
            Alert(Severity.ERROR, true, "sync failed"),
        )
        println("sorted: " + issues.sorted())
        println("most severe: " + issues.max())
        println("type token: $typeToken")

        println("== signature")
        val app = RuntimeEnvironment.getApplication()
        // Two signatures are set on the app's package info before SignatureHelper reads it;
        // newlines in the result are escaped so it prints on one line.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature("308201a2a0030201"), Signature("cafebabe"))
        println("app signatures: " + SignatureHelper.getAppSignatures(app).replace("\n", "\\n"))

        println("== descriptors")
        // The FqName alias keeps this class apart from names.FqName, which the nullability section
        // uses.
        val greeter = ClassDescriptor(ClassId(DescriptorFqName("demo"), DescriptorFqName("Greeter")))
        // Only nativeGreet carries the platformDependentFqName annotation, so the two filters in
        // the loop can keep different functions.
        val functions = listOf(
            FunctionDescriptor("greet", Annotations(emptyList())),
            FunctionDescriptor("nativeGreet", Annotations(listOf(platformDependentFqName))),
        )
        for (filter in listOf(DescriptorFilter.NotPlatformDependentFilter, DescriptorFilter.AcceptAllFilter)) {
            println("${filter.javaClass.simpleName} on $greeter keeps " + functions.filter { filter.accept(greeter, it) })
        }
        val type = KotlinType("kotlin.String?")
        val adjusted = TypeAdjuster.IdentityTypeAdjuster.adjustType(greeter.classId, type)
        // The === check tests whether the adjuster returned the very same instance.
        println("IdentityTypeAdjuster: $type -> $adjusted (same object: ${adjusted === type})")

        println("== nullability")
        // Keys are a package, a full annotation name and another package. The names probed below
        // are one under the first package, the exact annotation name, one under the IGNORE package
        // and one not mapped at all.
        val provider = MapStateProvider(mapOf(
            FqName("javax.annotation") to ReportLevel.WARN,
            FqName("org.example.annotations.NonNull") to ReportLevel.STRICT,
            FqName("org.example.legacy") to ReportLevel.IGNORE,
        ))
        for (name in listOf("javax.annotation.Nonnull", "org.example.annotations.NonNull", "org.example.legacy.Maybe", "lombok.NonNull")) {
            println("state of $name: ${provider.getStateFor(FqName(name))}")
        }
        println("default provider, javax.annotation.Nonnull: " + NullabilityStateProvider.defaultProvider.getStateFor(FqName("javax.annotation.Nonnull")))
        for (level in ReportLevel.values()) {
            println("report level ${level.getDescription()}: isIgnore=${level.isIgnore} isWarn=${level.isWarn}")
        }
        // The probes cover a get prefix, an is prefix, a set prefix, "getter" (where get is
        // followed by a lowercase letter), "get1st" (followed by a digit) and "size" (no prefix).
        for (method in listOf("getUserName", "isOpen", "setOpen", "getter", "get1st", "size")) {
            println("property names of $method(): " + getPropertyNames(Name.identifier(method)))
        }

        println("== storage")
        val storage = LockBasedStorageManager("example")
        // The storage manager is only passed in here; the print shows the adapter's type relation.
        val adapter = SamWithReceiverAdapter(storage, listOf("receiver resolver"))
        println("SamWithReceiverAdapter built over $storage, a SamResolver: ${adapter is SamResolver}")

        println("== concurrency")
        val single = createSinglePool("example-io")
        val workers = createScheduledPool(2, "example-worker")
        runBlocking {
            println("single pool runs on " + withContext(single) { Thread.currentThread().name })
            // Four tasks sleep 20 ms each on a two-thread pool; toSortedSet drops repeated thread
            // names, so the print shows how many distinct threads ran them.
            val names = List(4) { async(workers) { Thread.sleep(20); Thread.currentThread().name } }.awaitAll()
            println("scheduled pool runs on " + names.toSortedSet())
        }
        // The pools are closed only after runBlocking has returned and all their work has
        // finished.
        single.close()
        workers.close()
        try {
            createScheduledPool(0, "none")
        } catch (e: IllegalArgumentException) {
            println("0 threads refused: ${e.message}")
        }
        val job = Job()
        // The copy is compared by identity, both for the job it holds and for its cause.
        val cancelled = JobCancellationException("level closed", job)
        val copy = cancelled.createCopy()
        println("copy: '${copy.message}', same job: ${copy.job === job}, caused by original: ${copy.cause === cancelled}")
        ThrowableHandler { println("handler got: $it") }.handle(IllegalStateException("disk full"))

        println("== event and client info")
        println(Event(String::class.java, "level 3 complete"))
        try {
            Event(String::class.java, null)
        } catch (e: NullPointerException) {
            println("event with a null payload refused")
        }
        // Every field is fixed except the build, so two calls with "812" can be compared for
        // equality and hash, while "813" differs in that one field.
        fun device(build: String) = ClientInfo.builder().setSdkVersion(35).setModel("X1").setManufacturer("Acme")
            .setLocale("en_IN").setCountry("IN").setMccMnc("40445").setApplicationBuild(build).build()
        val info = device("812")
        println(info)
        println("same fields equal: ${info == device("812")}, same hash: ${info.hashCode() == device("812").hashCode()}")
        println("other build equal: ${info == device("813")}")

        println("== config")
        val settings = TextConfig("# example\ngrid = 12x12\nwords=8\nhints= on").getSettings()
        println("settings read: ${settings.values}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(LibraryExample::class.java)
            // Prints each failure's stack trace before exiting with 0 on success or 1 on failure.
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
