package org.solteren.sim

import kotlinx.serialization.Serializable

/** Fatos da peça. */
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
    // --- A parte da derrota ---
    /** O nome da sentença. */
    val defeatCause: DefeatCause? = null,
    /** A receita para repetir a peça. */
    val retryConfig: RunConfig? = null,
    // --- A parte do combate ---
    val combat: BattleRecord? = null,
    /** Em que cenário o Comandante foi. */
    val scenarioId: String? = null,
    // --- A parte dos marcos ---
    /** Os ids dos marcos deste episódio. Default vazio. */
    val awards: List<String> = emptyList(),
)
