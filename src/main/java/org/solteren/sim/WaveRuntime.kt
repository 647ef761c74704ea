package org.solteren.sim

import kotlinx.serialization.Serializable

/**
 * Runtime state of a wave: its plan, start tick and spawn cursor.
 */
@Serializable
public data class WaveRuntime(
    val plan: WavePlan,
    /** Tick the wave started. */
    val launchTick: Long,
    /** Position of the next spawn in the plan. */
    val cursor: Int = 0,
    /** True once the wave is complete. */
    val completed: Boolean = false,
    /** Number of enemies destroyed, null while unknown. */
    val destroyed: Int? = null,
)
