/*
 * Lists the reasons a world can be paused, which PausePolicy adds and removes.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

@Serializable enum class PauseReason { USER, DANGER, LIFECYCLE, MENU, SAVE_ERROR }
