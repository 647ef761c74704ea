package org.solteren.sim

/**
 * Earned tower progress, separate from paid tiers, branches and mastery: veteran XP from kills and
 * assists adds damage, resilience from surviving hits and repairing siege damage adds resistance.
 * Critical towers left without care lose some of it; destruction loses a quarter.
 */
object TowerProgression {
    const val XP_PER_RANK = 100L
    const val MAX_VETERAN_RANK = 5
    /**
     * Sixty seconds of consecutive uncared-for critical ticks.
     */
    const val NEGLECT_TICKS = 60 * TICKS_PER_SECOND

    /** Two percent more damage per 100 veteran XP, up to five ranks. */
    fun veteranRank(t: TowerState): Int = (t.combatXp / XP_PER_RANK).coerceAtMost(MAX_VETERAN_RANK.toLong()).toInt()

    /**
     * Long math avoids overflow; rank 5 gives 110%, e.g. damage 33 becomes 36, and never below 1.
     */
    fun effective(t: TowerState, stats: TowerStats): TowerStats =
        stats.copy(damage = (stats.damage.toLong() * (100 + 2 * veteranRank(t)) / 100).toInt().coerceAtLeast(1))

    /** Fortify ranks give one point each; full resilience (15 times base HP) gives ten more. */
    fun resistance(t: TowerState): Int =
        t.armorTraining + (t.resilienceXp.toLong() * 10 / (Catalog.towers.getValue(t.family).hp * 15L)).toInt()

    /** Damage left after earned resistance, at least 1 for any positive hit. */
    fun incoming(t: TowerState, damage: Int): Int =
        if (damage <= 0) 0 else (damage.toLong() * (100 - resistance(t)) / 100).coerceAtLeast(1L).toInt()

    /**
     * Resilience earned from [amount] hit points survived or repaired, within a per-wave budget of
     * twice the base HP.
     */
    fun resilient(t: TowerState, amount: Int, completedWaves: Int): TowerState {
        val base = Catalog.towers.getValue(t.family).hp
        // The per-wave budget restarts once completedWaves has moved on.
        val used = if (t.resilienceWave == completedWaves) t.resilienceBudgetUsed else 0
        // With base HP 200 the budget is 400 per wave; after 350 used, at most 50 more counts.
        // Negative amounts gain 0.
        val gain = amount.coerceAtMost(base * 2 - used).coerceAtLeast(0)
        // XP is capped at 15 times base HP, the point where resistance gets its full ten.
        return t.copy(
            resilienceXp = (t.resilienceXp + gain).coerceAtMost(base * 15),
            resilienceWave = completedWaves, resilienceBudgetUsed = used + gain,
        )
    }

    /** Keeps [percent] of earned veteran XP and resilience. */
    fun lose(t: TowerState, percent: Int): TowerState =
        t.copy(combatXp = t.combatXp * percent / 100, resilienceXp = t.resilienceXp * percent / 100)

    /** One active combat tick: a critical tower without care counts toward losing ten percent. */
    fun neglect(t: TowerState): TowerState = when {
        // Leaving critical or starting a repair resets the count.
        !t.critical || t.repair != null -> t.copy(neglectTicks = 0)
        // Keeps 90% and restarts the count, so loss repeats every NEGLECT_TICKS while neglect
        // lasts.
        t.neglectTicks + 1 >= NEGLECT_TICKS -> lose(t, 90).copy(neglectTicks = 0)
        else -> t.copy(neglectTicks = t.neglectTicks + 1)
    }
}
