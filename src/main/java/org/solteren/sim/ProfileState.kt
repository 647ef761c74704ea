/*
 * Captures a player's progression as one immutable, serializable snapshot: experience totals,
 * achievements, completed maps and scenarios, best waves, settled runs, run results and lifetime
 * combat.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so ProfileState() is a fresh profile and decoding tolerates input
 * with absent fields.
 */
@Serializable
data class ProfileState(
    val commanderXp: Long = 0,
    val maraXp: Long = 0,
    val citadelXp: Long = 0,
    val achievements: List<String> = emptyList(),
    val completedMaps: List<String> = emptyList(),
    val bestWaves: Map<String, Int> = emptyMap(),
    val settledRunIds: List<String> = emptyList(),
    val results: List<RunResult> = emptyList(),
    val bestRuns: List<RunResult> = emptyList(),
    val lifetimeCombat: BattleRecord = BattleRecord(),
    /** Total ticks accumulated over the profile's lifetime. */
    val lifetimeTicks: Long = 0L,
    /** Ids of completed scenarios. */
    val completedScenarios: List<String> = emptyList()
)
