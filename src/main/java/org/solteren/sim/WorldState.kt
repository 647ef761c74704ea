/*
 * Holds the whole state of one simulation run as one immutable, serializable snapshot. Read-only
 * properties derive the map, stage offsets, wave limit and stop status from the phase, stage,
 * pause reasons and config, so they follow whichever copy is current.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

/**
 * Only runId, config, growth and nextPlan lack defaults and must be given; every field is a val,
 * so a changed state is a new instance, and each field type must itself be serializable.
 */
@Serializable
data class WorldState(
    val runId: String,
    val config: RunConfig,
    val growth: FrozenGrowth,
    val phase: Phase = Phase.PREPARATION,
    val tick: Long = 0,
    val revision: Long = 1,
    val credits: Long = BalanceV1.START_CREDITS,
    val gateHp: Int = 20,
    val stage: Int = 0,
    val nextId: Long = 1,
    val inputSequence: Long = 0,
    val recentCommandIds: List<String> = emptyList(),
    val towers: List<TowerState> = emptyList(),
    val enemies: List<EnemyState> = emptyList(),
    val hero: HeroState = HeroState(),
    val objectiveHp: Int = 500,
    val objectiveRepair: RepairJob? = null,
    val waves: List<WaveRuntime> = emptyList(),
    val lastLaunchedWave: Int = 0,
    val nextPlan: WavePlan,
    val completedWaves: Int = 0,
    val maraWaves: Int = 0,
    val citadelWaves: Int = 0,
    val citadelEver: Boolean = false,
    val lostTowers: Int = 0,
    val leaks: Int = 0,
    val spent: Long = 0,
    val stageToken: Int = 0,
    val pauseReasons: List<PauseReason> = emptyList(),
    val speedHalfUnits: Int = 2,
    val automation: AutomationOptions = AutomationOptions(),
    val queue: List<QueueItem> = emptyList(),
    val repairSpent: Long = 0,
    val dangerKeys: List<String> = emptyList(),
    val acknowledgedDanger: List<String> = emptyList(),
    val dangerClearTicks: Int = 0,
    val paceThreatened: Boolean = false,
    val combat: BattleRecord = BattleRecord(),
    val warnedBigWave: Int = 0,
    val dangerMessage: String = "",
    val result: RunResult? = null,
    val message: String = "",
    val targetingDefaults: TargetPolicy = TargetPolicy()
) {
    // STAGE_COMPLETE is not counted here, which is why stopped checks it separately.
    val terminal: Boolean
        get() = phase == Phase.VICTORY || phase == Phase.DEFEAT || phase == Phase.ABANDONED

    // Expedition mode ignores config.mapId: stage 0 gives "pine" and every other stage gives
    // "basalt".
    val mapId: String
        get() = if (config.mode == Mode.EXPEDITION) {
            if (stage == 0) "pine" else "basalt"
        } else {
            config.mapId
        }

    // Expedition stages are 12 waves long.
    val stageStartWave: Int
        get() = if (config.mode == Mode.EXPEDITION) stage * 12 else 0

    // Recomputed from the current stage on each read, so it changes as soon as stage advances.
    val waveLimit: Int
        get() = config.waveLimit(stage)

    /** Whether the world is paused, stage-complete, or terminal. */
    val stopped: Boolean
        get() = terminal || phase == Phase.STAGE_COMPLETE || pauseReasons.isNotEmpty()
}
