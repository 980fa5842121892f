package random

import java.util.Random

public abstract class AbstractRandom : BaseRandom() {

    /**
     * Returns an implementation for the abstract members.
     */
    internal abstract fun implementation(): Random

    /**
     * Every draw is delegated, so the sequence depends only on the Random returned by
     * implementation().
     */
    override fun nextInt(): Int = implementation().nextInt()

    /** Generates an integer in the range from 0 (inclusive) to [until] (exclusive). */
    internal fun nextIntBelow(until: Int) = implementation().nextInt(until)

    /** Generates a word of [bitCount] random bits. */
    internal fun nextBits(bitCount: Int) = implementation().nextInt().takeUpperBits(bitCount)
}
