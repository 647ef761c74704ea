/*
 * Serializable targeting mode plus an ordered list of priorities used to rank enemies.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

@Serializable
data class TargetPolicy(
    val targeting: Targeting = Targeting.FIRST,
    val priorities: List<TargetPriority> = emptyList(),
) {
    /**
     * Returns the index of the first priority the enemy matches, so a lower rank is preferred.
     * With [SUPPORT, ARMORED], an armored non-support enemy ranks 1 and an enemy matching neither
     * ranks 2, the list size.
     */
    fun rank(enemy: EnemyState): Int {
        val index = priorities.indexOfFirst { priority ->
            when (priority) {
                TargetPriority.SIEGE -> EnemyTraits.structural(enemy.role)
                TargetPriority.HEALERS -> enemy.role == "mender"
                TargetPriority.SUPPORT -> EnemyTraits.support(enemy.role)
                TargetPriority.ARMORED -> enemy.stats.armor > 0
            }
        }
        return if (index < 0) priorities.size else index
    }

    /**
     * Priorities must not repeat, and a non-empty list is allowed only with FIRST, LAST or
     * STRONGEST targeting.
     */
    fun valid(): Boolean =
        priorities.size <= TargetPriority.entries.size &&
            priorities.distinct().size == priorities.size &&
            (priorities.isEmpty() || targeting in listOf(Targeting.FIRST, Targeting.LAST, Targeting.STRONGEST))
}
