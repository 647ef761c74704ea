/*
 * Holds the serializable settings for one simulation run and works out how many waves that run
 * lasts.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

@Serializable
data class RunConfig(
    val mapId: String = "pine",
    val mode: Mode = Mode.MISSION,
    val maze: Boolean = false,
    val difficulty: Difficulty = Difficulty.STANDARD,
    val seed: Long = 1L,
    val doctrine: String = "survey",
    val scenarioId: String? = null,
    val scenarioRevision: Int = 0,
    val rulesVersion: Int = 1,
) {
    fun waveLimit(stage: Int = 0): Int {
        // Any set scenarioId takes precedence over mode, map and stage.
        scenarioId?.let { return SpecialMissions.get(it).waves }
        return when (mode) {
            Mode.MISSION -> if (mapId == "pine") 24 else 20
            // Stage counts from zero, so stage 2 gives (2 + 1) * 12 = 36 waves.
            Mode.EXPEDITION -> (stage + 1) * 12
            Mode.ENDLESS -> Int.MAX_VALUE
        }
    }
}
