/*
 * Checks that WaveDirector.plan repeats for the same seed, wave, difficulty and map, and that
 * changing only the seed from 7 to 8 changes the spawns.
 */
package org.solteren.sim

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class WaveDirectorTest {
    @Test
    fun planIsFixedBySeedWaveDifficultyAndMap() {
        val pine = Maps.get("pine")
        val plan = WaveDirector.plan(7L, 9, Difficulty.STANDARD, pine)
        assertEquals(plan, WaveDirector.plan(7L, 9, Difficulty.STANDARD, pine))
        assertNotEquals(plan.spawns, WaveDirector.plan(8L, 9, Difficulty.STANDARD, pine).spawns)
    }
}
