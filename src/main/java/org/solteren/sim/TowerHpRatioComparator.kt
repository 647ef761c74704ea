/*
 * Orders towers by hp fraction in hundred-thousandths, lowest first: 30 of 40 hp scores 75000.
 */
package org.solteren.sim

internal class TowerHpRatioComparator : Comparator<TowerState> {
    override fun compare(a: TowerState, b: TowerState): Int {
        val aRatio = a.hp * 100_000L / a.maxHp
        val bRatio = b.hp * 100_000L / b.maxHp
        return aRatio.compareTo(bRatio)
    }
}
