package org.solteren.sim

import kotlinx.serialization.Serializable

/** Facts of a finished run. */
@Serializable
data class RunResult(
    val runId: String,
    val outcome: Phase,
    val mapId: String,
    val mode: Mode,
    val maze: Boolean,
    val difficulty: Difficulty,
    val completedWaves: Int,
    val ticks: Long,
    val lostTowers: Int,
    val leaks: Int,
    val commanderXp: Long,
    val maraXp: Long,
    val citadelXp: Long,
    val stage: Int,
    // --- Defeat ---
    /** What ended the run. */
    val defeatCause: DefeatCause? = null,
    /** The config that replays the run. */
    val retryConfig: RunConfig? = null,
    // --- Combat ---
    val combat: BattleRecord? = null,
    /** The scenario the run was played in. */
    val scenarioId: String? = null,
    // --- Awards ---
    /** Ids of the awards this run earned; empty by default. */
    val awards: List<String> = emptyList(),
)
