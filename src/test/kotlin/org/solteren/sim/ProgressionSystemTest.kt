/*
 * Checks that ProgressionSystem.reduce grants a run's commander XP only once per run id.
 */
package org.solteren.sim

import org.junit.Assert.assertEquals
import org.junit.Test

class ProgressionSystemTest {
    @Test
    fun aRunIdIsGrantedOnlyOnce() {
        val settled = ProgressionSystem.reduce(ProfileState(), defeat("run-1", xp = 100))
        assertEquals(100L, settled.commanderXp)
        assertEquals(settled, ProgressionSystem.reduce(settled, defeat("run-1", xp = 50)))
    }
}
