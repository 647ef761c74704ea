/*
 * Checks whether two enemies lie within a fixed radius, and holds heal and armor constants.
 */
package org.solteren.sim

object SupportEnemies {
    const val RADIUS: Int = 2048
    const val HEAL_INTERVAL: Int = 120
    const val WARD_ARMOR: Int = 8
    /**
     * Compares the squared distance with RADIUS squared, computed as a Long, so no square root is
     * needed.
     */
    fun inRange(a: EnemyState, b: EnemyState): Boolean =
        distanceSquared(a, b) <= RADIUS.toLong() * RADIUS
}
