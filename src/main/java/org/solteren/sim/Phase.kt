/*
 * Enumerates a run's phases; ProgressionSystem counts only VICTORY as a win.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

@Serializable
enum class Phase { PREPARATION, ACTIVE, STAGE_COMPLETE, VICTORY, DEFEAT, ABANDONED }
