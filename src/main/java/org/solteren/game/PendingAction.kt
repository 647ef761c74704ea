/*
 * Tracks at most one in-flight action request: begin records it, take consumes it when the
 * matching result arrives, and clear drops it.
 */
package org.solteren.game

import org.solteren.sim.Action

internal class PendingAction {
    var current: Pending? = null
        private set

    fun begin(id: Long, run: String, selection: Selection, action: Action): Boolean {
        // A second request is refused while one is outstanding, so callers must wait for take or
        // clear.
        if (current != null) return false
        current = Pending(id, run, selection, action)
        return true
    }

    // Clears the pending action once its result arrives; returns it only if run and selection still match.
    fun take(result: UiActionResult, run: String?, selection: Selection): Pending? {
        val pending = current ?: return null
        if (result.requestId != pending.requestId || result.runId != pending.runId) return null
        // Cleared before the run and selection check, so a result with matching ids frees the slot
        // even when it is then discarded.
        current = null
        if (run != pending.runId || selection != pending.selection) return null
        return pending
    }

    fun clear() {
        current = null
    }

    data class Pending(
        val requestId: Long,
        val runId: String,
        val selection: Selection,
        val action: Action,
    )
}
