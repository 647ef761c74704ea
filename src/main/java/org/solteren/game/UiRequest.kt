/*
 * Defines the closed set of requests a UI can send: starting a run, acting in it, navigating,
 * changing settings and retrying a save.
 */
package org.solteren.game

import org.solteren.sim.Action
import org.solteren.sim.ActionLimits
import org.solteren.sim.GameSettings
import org.solteren.sim.RunConfig

sealed interface UiRequest {
    data class Start(val config: RunConfig) : UiRequest
    /**
     * Act pairs the action with its request and run identifiers; limits is optional and defaults
     * to null.
     */
    data class Act(
        val requestId: Long,
        val runId: String,
        val action: Action,
        val limits: ActionLimits? = null,
    ) : UiRequest
    data object Resume : UiRequest
    data object Home : UiRequest
    /** Derives new settings from the current ones. */
    data class ChangeSettings(
        val change: (GameSettings) -> GameSettings,
    ) : UiRequest

    @Deprecated("Use ChangeSettings to preserve independently updated preferences")
    data class Settings(val settings: GameSettings) : UiRequest
    data object RetrySave : UiRequest
}
