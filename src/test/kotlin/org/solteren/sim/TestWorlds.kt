package org.solteren.sim

/** Pine cell (5,1): open buildable ground next to the first road column. */
internal val FREE = Cell(5, 1)

/**
 * nextPlan is always the plan for wave lastLaunchedWave + 1 on the config's map, so it stays in
 * step with lastLaunchedWave. nextId starts at 100, above the small tower ids the tests pass in.
 */
internal fun world(
    config: RunConfig = RunConfig(),
    towers: List<TowerState> = emptyList(),
    queue: List<QueueItem> = emptyList(),
    lastLaunchedWave: Int = 0,
) = WorldState(
    "run-1", config, FrozenGrowth(), nextId = 100, towers = towers, queue = queue,
    lastLaunchedWave = lastLaunchedWave,
    nextPlan = DefenseWaves.plan(config, lastLaunchedWave + 1, Maps.get(config.mapId)),
)

/** A Watchpost (price 80, 180 HP at tier 1). */
internal fun watch(id: Long, cell: Cell = FREE, tier: Int = 1, hp: Int = 180, basis: Long = 80) =
    TowerState(id, cell, "watch", tier = tier, hp = hp, maxHp = 180, salvageBasis = basis)

/** A mission defeat: it earns no achievements, so it grants exactly [xp] commander XP. */
internal fun defeat(runId: String, xp: Long = 100) = RunResult(
    runId, Phase.DEFEAT, "pine", Mode.MISSION, false, Difficulty.STANDARD,
    completedWaves = 3, ticks = 900, lostTowers = 0, leaks = 2,
    commanderXp = xp, maraXp = 0, citadelXp = 0, stage = 0,
)

/** Saves held in memory. */
internal class MemoryStorage(var current: ByteArray? = null, var previous: ByteArray? = null) : SaveStorage {
    val records = mutableListOf<ByteArray>()
    override fun readCurrent() = current
    override fun readPrevious() = previous
    // Keeps exactly one older save: each write moves current into previous.
    override fun writeAtomic(bytes: ByteArray) { previous = current; current = bytes }
    override fun appendTerminal(record: ByteArray) { records += record }
    // Returns a copy, so later appends don't show up in a list already read.
    override fun readTerminalRecords() = records.toList()
}
