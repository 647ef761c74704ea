/*
 * Holds one tower's full immutable state as a serializable data class, and derives two health
 * flags from hp and maxHp.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, so on decoding any property that has a default
 * can be absent and takes that default.
 */
@Serializable
data class TowerState(
    val id: Long,
    val cell: Cell?,
    val family: String,
    val tier: Int = 1,
    val branch: String? = null,
    val hp: Int,
    val maxHp: Int,
    val salvageBasis: Long,
    val autoRepairPercent: Int = 0,
    val targeting: Targeting = Targeting.FIRST,
    val attackRemaining: Int = 0,
    val downtime: Int = 0,
    val repair: RepairJob? = null,
    val recoveryRemaining: Int = 0,
    val slowUntil: Long = 0L,
    val slowPercent: Int = 0,
    val combatXp: Long = 0L,
    val kills: Long = 0L,
    val resilienceXp: Int = 0,
    val hostileDamageDebt: Int = 0,
    val neglectTicks: Int = 0,
    val resilienceWave: Int = 0,
    val resilienceBudgetUsed: Int = 0,
    val powerTraining: Int = 0,
    val armorTraining: Int = 0,
    val siegeArmor: Boolean = false,
    val damageDealt: Long = 0L,
    val recoveryDismissed: Boolean = false,
    val skills: List<String> = emptyList(),
    val armorLevel: Int = 0,
    val targetPriorities: List<TargetPriority> = emptyList(),
) {
    /**
     * The Long literals widen the products so large hp values don't overflow Int, and the
     * comparison avoids integer division; with maxHp 200, hp 59 gives 5900 < 6000 (critical) but
     * hp 60 does not, and a wreck is never critical.
     */
    val critical get() = hp > 0 && hp * 100L < maxHp * 30L   // below 30%
    /**
     * Zero and negative hp both count as wrecked.
     */
    val wreck get() = hp <= 0
}
