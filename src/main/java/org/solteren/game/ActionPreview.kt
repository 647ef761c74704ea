/*
 * Previewed action with its cost, refund, resulting credits and limits; a null reason marks it
 * available.
 */
package org.solteren.game

import org.solteren.sim.Action
import org.solteren.sim.ActionLimits

data class ActionPreview(
    val action: Action,
    val cost: Long,
    val refund: Long,
    val reason: String?,
    val creditsAfter: Long,
    val limits: ActionLimits,
    val canQueue: Boolean,
) {
    val available: Boolean get() = reason == null
}
