package org.solteren.sim

/** Seeded generator (SplitMix64). Every call advances deterministically. */
public class DeterministicRng(var state: Long) {
    fun nextLong(): Long {
        // The increment and both multipliers are fixed; changing any one alters every sequence, so
        // seeded runs stop replaying.
        state += -7046029254386353131L // 0x9E3779B97F4A7C15
        var z = state
        z = (z xor (z ushr 30)) * -4658895280553007687L // 0xBF58476D1CE4E5B9
        z = (z xor (z ushr 27)) * -7723592293110705685L // 0x94D049BB133111EB
        return z xor (z ushr 31)
    }

    /** Uniform integer in [0, n) by rejection — exact, no modulo bias. */
    fun nextBounded(n: Int): Int {
        require(n > 0)
        val bound = n.toLong()
        while (true) {
            val bits = nextLong() ushr 1 // non-negative 63-bit value
            val r = bits % bound
            // Bits plus the remaining span overflow negative only in the final partial block, so
            // those draws are rejected and retried.
            if (bits - r + (bound - 1) >= 0) return r.toInt()
        }
    }
}
