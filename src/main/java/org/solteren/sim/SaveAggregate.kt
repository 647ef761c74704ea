/*
 * Serializable save snapshot holding format and content versions, revision counter, profile,
 * optional active run, settings.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

@Serializable
data class SaveAggregate(
    val schemaVersion: Int = 1,
    val contentVersion: Int = 8,
    val revision: Long = 0,
    val profile: ProfileState = ProfileState(),
    val activeRun: WorldState? = null,
    val settings: GameSettings = GameSettings(),
)
