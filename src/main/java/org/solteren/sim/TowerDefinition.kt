package org.solteren.sim

/**
 * A tower family definition: its stats and the branch ids that can be taken from it.
 */
data class TowerDefinition(
    val id: String,
    val name: String,
    val price: Long,
    val hp: Int,
    val damage: Int,
    val interval: Int, // attack interval
    val range: Int,
    val branches: List<String>, // allowed branch ids
)
