/*
 * Holds one hero's simulation state as an immutable, serializable record, with a default for every
 * field.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

/**
 * All fields are vals, so updates go through copy; a null cell or tick means none is set, and a
 * default hero is undeployed with 0 hp out of 380.
 */
@Serializable data class HeroState(val everDeployed: Boolean = false, val deployed: Boolean = false, val cell: Cell? = null, val next: Cell? = null, val progress: Int = 0, val movementRemainder: Int = 0, val destination: Cell? = null, val hp: Int = 0, val maxHp: Int = 380, val attackRemaining: Int = 0, val downtime: Int = 0, val redeployReadyTick: Long = 0, val braceUntil: Long = 0, val abilityReadyTick: Long = 0, val pendingBrace: Boolean = false, val training: Int = 0, val lastDamageTick: Long? = null, val lastAttackTick: Long? = null, val lastAttackTarget: Long? = null)
