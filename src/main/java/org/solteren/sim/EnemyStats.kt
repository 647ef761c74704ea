package org.solteren.sim

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from encoded data and then decode as zero siege damage, not
 * elite and not boss.
 */
@Serializable
data class EnemyStats(
    val hp: Int,
    val speed: Int,          // position units per second
    val armor: Int,
    val reward: Long,
    val gateDamage: Int,     // hp taken off the gate when this mob arrives
    val siegeDamage: Int = 0, // assault damage (structural assailants only)
    val elite: Boolean = false,
    val boss: Boolean = false
)
