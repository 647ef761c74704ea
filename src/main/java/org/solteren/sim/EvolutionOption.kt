/*
 * Immutable record for one evolution choice within a family, optionally linked to a parent; unset
 * stats default to 100 or 0, and optional modifiers stay null.
 */
package org.solteren.sim

data class EvolutionOption(
    val id: String,
    val family: String,
    val parent: String?,
    val name: String,
    val role: String,
    val damage: Int = 100,
    val interval: Int = 100,
    val hp: Int = 100,
    val range: Int = 0,
    val splash: Int = 100,
    val slow: Int = 0,
    val slowTicks: Int = 0,
    val minimum: Int? = null,
    val ignoreArmor: Int? = null,
    val pierce: Int? = null,
    val chainCount: Int? = null,
    val chainRange: Int = 0,
)
