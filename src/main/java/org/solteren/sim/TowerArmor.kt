package org.solteren.sim

/**
 * Armor ladder of a tower: each armor level reduces incoming damage by a flat
 * percentage, and each advance costs more than the last.
 */
object TowerArmor {
    const val MAX_LEVEL = 3
    const val REDUCTION = 25 // percent, first armor level

    /**
     * Siege armor counts as at least level 1.
     */
    fun level(t: TowerState): Int = maxOf(t.armorLevel, if (t.siegeArmor) 1 else 0)

    /** Total damage reduction in percent — flat ladder combined with a passive
     *  citadel bonus; the remaining damage share is rounded up. */
    fun reduction(t: TowerState): Int {
        val ladder = intArrayOf(0, REDUCTION, 40, 55)[level(t)]
        val citadel = if (t.family == "citadel") 35 else 0
        // Reductions stack multiplicatively and the kept share rounds up: citadel 35 with ladder
        // 25 keeps ceil(65*75/100) = 49, giving 51.
        return 100 - ((100 - citadel) * (100 - ladder) + 99) / 100
    }

    /** Price of advancing [t] one armor level — an escalating percent of its
     *  family's price. */
    fun cost(t: TowerState): Long =
        Catalog.ceilPercent(Catalog.towers.getValue(t.family).price, 100 + 50 * level(t))

    /** Total price of the armor levels this tower already has. */
    fun investment(t: TowerState): Long {
        var sum = 0L
        // Sums cost() at each earlier level; at price 100 and level 2 that is 100 + 150.
        for (lvl in 0 until level(t)) {
            sum += Catalog.ceilPercent(Catalog.towers.getValue(t.family).price, 100 + 50 * lvl)
        }
        return sum
    }

    /** A new tower state with one armor level more. */
    fun advance(t: TowerState): TowerState = t.copy(siegeArmor = true, armorLevel = level(t) + 1)

    /** Reduces incoming damage to an armored tower — at least 1 for any
     *  positive hit. */
    fun incoming(t: TowerState, damage: Int): Int {
        if (damage <= 0) return 0
        // Long math keeps damage times 100 from overflowing Int.
        val reduced = damage.toLong() * (100L - reduction(t)) / 100L
        return reduced.coerceAtLeast(1L).toInt()
    }
}
