/*
 * Orders towers by hp fraction, then by ascending id when the fractions tie.
 */
package org.solteren.sim

internal class TowerHpRatioThenIdComparator(
    private val baseComparator: TowerHpRatioComparator,
) : Comparator<TowerState> {
    override fun compare(a: TowerState, b: TowerState): Int =
        baseComparator.compare(a, b).takeIf { it != 0 } ?: a.id.compareTo(b.id)
}
