/*
 * Turns variable real frame durations into whole fixed simulation ticks, carrying leftover time
 * between calls; reset clears both the remainder and the overload flag.
 */
package org.solteren.sim

class FixedClock {
    private var accumulator: Long = 0
    var overloaded = false
        private set

    fun reset() {
        accumulator = 0
        overloaded = false
    }

    fun advance(realNanos: Long, halfUnits: Int): Int {
        require(halfUnits in GameSpeeds.halfUnits)
        // Real frame time is capped at 250 ms; the accumulator at 24 ticks' worth.
        val clampedNanos = realNanos.coerceIn(0, 250_000_000L)
        val advanced = accumulator + clampedNanos * halfUnits * TICKS_PER_SECOND
        accumulator = advanced.coerceAtMost(48_000_000_000L)
        // One tick costs 2e9 scaled units, so at halfUnits 2 it equals 1/TICKS_PER_SECOND real
        // seconds; the unspent remainder carries into the next call.
        val ticks = (accumulator / 2_000_000_000L).coerceAtMost(24L).toInt()
        overloaded = advanced > 48_000_000_000L || realNanos > 250_000_000L
        accumulator -= ticks * 2_000_000_000L
        return ticks
    }
}
