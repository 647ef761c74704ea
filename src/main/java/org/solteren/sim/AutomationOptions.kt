package org.solteren.sim

import kotlinx.serialization.Serializable

/**
 * Tuning options for automation.
 */
@Serializable
data class AutomationOptions(
    val earlyEnabled: Boolean = false,
    val earlyThreshold: Int = 2,
    val dangerEnabled: Boolean = false,
    val dangerTiles: Int = 2,
    val dangerResponse: DangerResponse = DangerResponse.PAUSE,
    val gateDanger: Boolean = true,
    val criticalSafety: Boolean = true,
    val repairEnabled: Boolean = true,
    val repairThreshold: Int = 30,
    val repairBudget: Long = 80L,
    val reserve: Long = 100L,
    val earlyDestroyedPercent: Int? = null,
    val holdBigWaves: Boolean = false,
    val slowBigWaves: Boolean = true,
    val dynamicSpeed: Boolean = true,
    val recoveryEnabled: Boolean = false,
)
