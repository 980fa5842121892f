package random

/**
 * Source of random integers: subclasses supply [nextInt], from which bounded draws are made.
 */
public abstract class BaseRandom {

    /** Returns a random integer over the whole [Int] range. */
    public abstract fun nextInt(): Int

    /**
     * Returns a random integer from [from] (inclusive) to [until] (exclusive); an empty range
     * throws IllegalArgumentException.
     */
    public open fun nextInt(from: Int, until: Int): Int {
        checkNonEmptyRange(from, until)
        val n = until - from
        // A negative n means until - from overflowed Int; Int.MIN_VALUE, a span of exactly 2^31,
        // still takes the power-of-two path.
        if (n > 0 || n == Int.MIN_VALUE) {
            // A power-of-two span takes the upper bits directly; any other span rejects the draws
            // that would bias the remainder.
            val offset = if (n and -n == n) {
                nextInt().takeUpperBits(n.floorLog2())
            } else {
                var bits: Int
                var v: Int
                do {
                    // ushr 1 keeps bits in 0..Int.MAX_VALUE, so the remainder is never negative.
                    bits = nextInt() ushr 1
                    v = bits % n
                } while (bits - v + (n - 1) < 0)
                v
            }
            return from + offset
        }
        // The span overflows Int: draw until the value falls inside.
        while (true) {
            val v = nextInt()
            if (v in from until until) return v
        }
    }
}
