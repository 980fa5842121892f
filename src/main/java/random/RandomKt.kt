package random

/**
 * Formats the half-open range [from, until) named in empty-range errors.
 */
internal fun emptyRangeMessage(from: Any, until: Any): String =
    "Random range is empty: [$from, $until)."

/** Checks that this range contains values, otherwise throws an exception. */
internal inline fun checkNonEmptyRange(from: Int, until: Int) {
    // An until equal to from is an empty range and is rejected too.
    require(until > from) { emptyRangeMessage(from, until) }
}

/**
 * Returns the floor of the binary log of this [Int] value, i.e., 31 minus the number of
 * leading zero bits, or -1 if this value is zero.
 *
 * Negative values are not handled and yield 31.
 */
internal fun Int.floorLog2() = 31 - countLeadingZeroBits()

/**
 * Returns an [Int] random number between the bounds of [range], both inclusive.
 */
fun BaseRandom.nextIntInRange(range: IntRange) =
        if (range.isEmpty()) throw IllegalArgumentException("Cannot get random in empty range: $range")
        else if (range.last < Int.MAX_VALUE) nextInt(range.first, range.last + 1)
        else if (range.first > Int.MIN_VALUE) nextInt(range.first - 1, range.last) + 1
        else nextInt()

/**
 * Take a fixed number of bits of this [Int], from the most significant to the least significant bit.
 */
internal fun Int.takeUpperBits(bitCount: Int): Int =
    (this ushr (32 - bitCount)) and (-bitCount).shr(31)
