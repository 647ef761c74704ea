/*
 * Orders enemy states by ascending id, using the id's own comparison.
 */
package org.solteren.sim

internal class EnemyIdComparator : Comparator<EnemyState> {
    override fun compare(a: EnemyState, b: EnemyState): Int = a.id.compareTo(b.id)
}
