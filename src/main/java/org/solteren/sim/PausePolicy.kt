/*
 * Edits a WorldState's pause reasons on cold restore, return home and play; play also marks the
 * current danger keys acknowledged.
 */
package org.solteren.sim

object PausePolicy {
    /**
     * Terminal worlds are returned unchanged; otherwise the reasons are deduplicated and sorted
     * into enum order.
     */
    fun coldRestore(w: WorldState): WorldState = if (w.terminal) w else w.copy(
        pauseReasons = (w.pauseReasons - PauseReason.MENU - PauseReason.SAVE_ERROR + PauseReason.LIFECYCLE).distinct().sortedBy { it.ordinal }
    )
    fun resumeHome(w: WorldState): WorldState = w.copy(
        pauseReasons = w.pauseReasons - PauseReason.LIFECYCLE - PauseReason.MENU
    )
    fun play(w: WorldState): WorldState = w.copy(
        pauseReasons = w.pauseReasons - PauseReason.USER - PauseReason.LIFECYCLE - PauseReason.MENU - PauseReason.DANGER,
        acknowledgedDanger = w.dangerKeys
    )
}
