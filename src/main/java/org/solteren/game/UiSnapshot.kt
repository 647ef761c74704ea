/*
 * Holds an immutable snapshot of game state for display, and since every field has a default,
 * UiSnapshot() starts with home true, loaded false and no error.
 */
package org.solteren.game

import org.solteren.sim.GameSettings
import org.solteren.sim.ProfileState
import org.solteren.sim.QueueCompletion
import org.solteren.sim.WorldState

/**
 * world defaults to null, so readers must handle a snapshot that has no world yet.
 */
data class UiSnapshot(
    val world: WorldState? = null,
    val profile: ProfileState = ProfileState(),
    val settings: GameSettings = GameSettings(),
    val home: Boolean = true,
    val saving: Boolean = false,
    val error: String? = null,
    val loaded: Boolean = false,
    val performance: Boolean = false,
    val lastAction: String = "",
    val results: List<UiActionResult> = emptyList(),
    val queueHistory: List<QueueCompletion> = emptyList(),
)
