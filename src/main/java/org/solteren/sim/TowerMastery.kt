/*
 * Sums two training counters into one mastery rank that prices the next rank and the total spent
 * so far. Each armor training adds 15 percent hp and each power training adds 10 percent damage.
 */
package org.solteren.sim

object TowerMastery {
    const val MAX_RANK = 20

    fun rank(t: TowerState): Int = t.powerTraining + t.armorTraining
    fun requiredWaves(t: TowerState): Int = 40 + rank(t) * 5
    fun cost(t: TowerState): Long = price(t, rank(t))

    fun investment(t: TowerState): Long =
        (0 until rank(t)).sumOf { level -> price(t, level) }

    fun stats(t: TowerState, base: TowerStats): TowerStats =
        base.copy(
            maxHp = (base.maxHp * (100L + t.armorTraining * 15L) / 100L).toInt(),
            damage = (base.damage * (100L + t.powerTraining * 10L) / 100L).toInt())

    private fun price(t: TowerState, rank: Int): Long {
        val base = Catalog.towers.getValue(t.family).price
        return Catalog.ceilPercent(base, 600 + rank * 150)
    }
}
