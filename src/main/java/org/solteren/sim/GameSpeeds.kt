package org.solteren.sim

/** Simulation speeds in half units: 1 is 0.5×, 2 is 1×. */
object GameSpeeds {
    /**
     * Ascending order, so first() is the slowest speed (0.5×), which WavePacing relies on.
     */
    val halfUnits = listOf(1, 2, 3, 4)
}
