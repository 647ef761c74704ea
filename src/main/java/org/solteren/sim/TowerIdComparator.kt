/*
 * Orders tower states by ascending id, smallest first.
 */
package org.solteren.sim

internal class TowerIdComparator : Comparator<TowerState> {
    override fun compare(a: TowerState, b: TowerState): Int = a.id.compareTo(b.id)
}
