/*
 * Holds one enemy's simulation state as an immutable, serializable value; the defaults describe an
 * enemy that is not yet moving, slowed, targeting or hit.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

/**
 * Every field is a val, so a changed state needs a new instance, for example from the data class
 * copy.
 */
@Serializable
data class EnemyState(
    val id: RuntimeEnemyId,
    val role: String,
    val wave: WaveNumber,
    val cell: Cell,
    val next: Cell? = null,
    val progress: Int = 0,
    val movementRemainder: Int = 0,
    val hp: Int,
    val stats: EnemyStats,
    val slowUntil: TickNumber = 0,
    val slowPercent: Int = 0,
    val attackRemaining: Int = 0,
    val windup: Int = 0,
    val targetId: RuntimeUnitId? = null,
    val contactRemaining: Int = 0,
    val contributors: List<RuntimeUnitId> = emptyList(),
    val lastHitTick: TickNumber? = null,
)
