/*
 * Serializable record of one planned enemy spawn: offset, kind, entry index and stats.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

@Serializable
data class SpawnSpec(
    val offset: Int,
    val role: String,
    val entry: Int,
    val stats: EnemyStats
)
