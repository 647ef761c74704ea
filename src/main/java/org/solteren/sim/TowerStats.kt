/*
 * Immutable tower combat numbers; optional effects default to zero or off, while chaining defaults
 * to three targets.
 */
package org.solteren.sim

data class TowerStats(
    val maxHp: Int,
    val damage: Int,
    val interval: Int,
    val range: Int,
    val splash: Int = 0,
    val minimum: Int = 0,
    val slow: Int = 0,
    val slowTicks: Int = 0,
    val ignoreArmor: Int = 0,
    val arc: Boolean = false,
    val pierce: Int = 0,
    val chainCount: Int = 3,
    val chainRange: Int = 1229,
)
