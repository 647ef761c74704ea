/*
 * Immutable skill-tree entry with identity, display text, tier, xp and percent, optional parent
 * ids, exclusion and family strings, and numeric stats that default to zero when omitted.
 */
package org.solteren.sim

data class SkillNode(
    val id: String,
    val category: String,
    val name: String,
    val description: String,
    val tier: Int,
    val xp: Long,
    val percent: Int,
    val parents: List<String> = emptyList(),
    val excludes: String? = null,
    val family: String? = null,
    val damage: Int = 0,
    val interval: Int = 0,
    val hp: Int = 0,
    val range: Int = 0,
    val splash: Int = 0,
    val slow: Int = 0,
    val duration: Int = 0,
    val armor: Int = 0,
    val pierce: Int = 0,
    val chain: Int = 0,
    val jump: Int = 0
)
