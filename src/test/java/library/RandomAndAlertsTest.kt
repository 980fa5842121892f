/*
 * Tests nextIntInRange on two AbstractRandom subclasses, one seeded and one that replays fixed
 * ints, and tests how issues order by severity and dismissibility. The scripted source lets edge
 * cases at the Int bounds be traced exactly.
 */
package library

import app.alerts.BlockingIssue
import app.alerts.Issue
import app.alerts.Severity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import random.AbstractRandom
import random.nextIntInRange

class RandomAndAlertsTest {
    private class Seeded(seed: Long) : AbstractRandom() {
        private val random = java.util.Random(seed)
        /**
         * The same Random instance is returned on every call, so successive draws continue one
         * sequence.
         */
        override fun implementation() = random
    }

    /** Returns the given ints in turn from nextInt(). */
    private class Scripted(vararg values: Int) : AbstractRandom() {
        private val queue = ArrayDeque(values.toList())
        /**
         * A new Random is made on each call, but all of them share the queue, so values still come
         * out in order; only nextInt is overridden, so any other Random method draws unscripted
         * values.
         */
        override fun implementation() = object : java.util.Random() {
            override fun nextInt() = queue.removeFirst()
        }
    }

    @Test
    fun closedRangeGivesEveryValueAndNoOther() {
        val r = Seeded(7)
        // 1..6 takes the rejection path, 0..7 (a span of 8) the upper-bits path.
        for (range in listOf(1..6, 0..7, -3..-3)) {
            // With 2000 draws, a missing value in these small ranges is very unlikely, and the
            // single-value range must give only -3.
            assertEquals(range.toSet(), List(2000) { r.nextIntInRange(range) }.toSet())
        }
    }

    @Test
    fun rangesAtTheIntBounds() {
        // Upper bits of -1 (all ones) over a span of 2 give 1: the top of the range.
        assertEquals(Int.MAX_VALUE, Scripted(-1).nextIntInRange(Int.MAX_VALUE - 1..Int.MAX_VALUE))
        // Over the full Int range, the raw nextInt value is expected back unchanged, here -5.
        assertEquals(-5, Scripted(-5).nextIntInRange(Int.MIN_VALUE..Int.MAX_VALUE))
        val r = Seeded(3)
        repeat(200) { assertTrue(r.nextIntInRange(-10..Int.MAX_VALUE) >= -10) }
    }

    @Test
    fun emptyRangeIsRefused() {
        assertThrows(IllegalArgumentException::class.java) { Seeded(1).nextIntInRange(5..4) }
    }

    private class Alert(override val severity: Severity, override val isDismissible: Boolean) : Issue()
    private class Blocking(override val severity: Severity) : BlockingIssue()

    @Test
    fun issuesSortBySeverityThenNonDismissibleAbove() {
        val warning = Alert(Severity.WARNING, false)
        val hidden = Blocking(Severity.HIDDEN)
        val dismissible = Blocking(Severity.ERROR)
        val sticky = Alert(Severity.ERROR, false)
        /**
         * The list is sorted ascending: WARNING before ERROR before HIDDEN, and of the two ERROR
         * issues, the dismissible one comes first.
         */
        val expected = listOf(warning, dismissible, sticky, hidden)
        // Either input order of the tied pair gives the same result.
        assertEquals(expected, listOf(hidden, sticky, dismissible, warning).sorted())
        assertEquals(expected, listOf(hidden, dismissible, sticky, warning).sorted())
        /**
         * The test expects a BlockingIssue to count as dismissible: it ties with a dismissible
         * Alert of the same severity and sorts below the non-dismissible one.
         */
        assertEquals(-1, dismissible.compareTo(sticky))
        assertEquals(0, dismissible.compareTo(Alert(Severity.ERROR, true)))
    }
}
