package org.solteren.sim

import kotlinx.serialization.Serializable

/**
 * Defaults give a zero-count record that is not marked complete.
 */
@Serializable data class BattleRecord(
    val complete: Boolean = false,
    val damageByFamily: Map<String, Long> = emptyMap(),
    val killsByFamily: Map<String, Long> = emptyMap(),
    val kills: Long = 0,
    val bosses: Long = 0,
    val siegeKills: Long = 0,
    val repairedHp: Long = 0,
    val towersBuilt: Long = 0,
    val armorPackages: Long = 0,
) {
    /**
     * Combines two records field by field: the result is complete only if both are, and every
     * counter and per-family total is summed with saturation.
     */
    fun merged(other: BattleRecord) = BattleRecord(
        complete && other.complete,
        merge(damageByFamily, other.damageByFamily),
        merge(killsByFamily, other.killsByFamily),
        add(kills, other.kills),
        add(bosses, other.bosses),
        add(siegeKills, other.siegeKills),
        add(repairedHp, other.repairedHp),
        add(towersBuilt, other.towersBuilt),
        add(armorPackages, other.armorPackages),
    )
    companion object {
        // Keys present in either map are kept, with a missing side counted as 0, so {x=3} and
        // {x=2, y=1} give {x=5, y=1}.
        fun merge(a: Map<String, Long>, b: Map<String, Long>) = (a.keys + b.keys).associateWith { add(a[it] ?: 0, b[it] ?: 0) }
        // Saturates at Long.MAX_VALUE instead of overflowing
        fun add(a: Long, b: Long) = if (a > Long.MAX_VALUE - b) Long.MAX_VALUE else a + b
        // Waves earn 1000 each, scaled by the difficulty percentage, less 50 per leak and 25 per
        // lost tower, floored at 0; 12 veteran waves with 2 leaks and 1 lost tower give 15000 -
        // 100 - 25 = 14875.
        fun score(r: RunResult) = ((r.completedWaves.toLong() * 1_000 * when (r.difficulty) {
            Difficulty.RELAXED -> 75
            Difficulty.STANDARD -> 100
            Difficulty.VETERAN -> 125
        } / 100) - r.leaks * 50L - r.lostTowers * 25L).coerceAtLeast(0)
        // Only runs without a scenarioId count; the first result per runId is kept, then ranked by
        // score with completed waves breaking ties, top 10.
        fun best(results: List<RunResult>): List<RunResult> = results.filter { it.scenarioId == null }.distinctBy { it.runId }.sortedWith(compareByDescending<RunResult>(::score).thenByDescending { it.completedWaves }).take(10)
    }
}
