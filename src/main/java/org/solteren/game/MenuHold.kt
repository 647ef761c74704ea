/*
 * Tracks whether the menu pause is held and returns a SetPause action only when that need changes.
 * reset clears the flag without returning an action.
 */
package org.solteren.game

import org.solteren.sim.Action
import org.solteren.sim.PauseReason

internal class MenuHold {
    var owned = false
        private set

    fun transition(sheet: Sheet, unfinishedBattle: Boolean, forceModal: Boolean = false): Action? {
        val required = unfinishedBattle && (forceModal || UiPresenter.ownsMenu(sheet))
        if (required == owned) return null
        owned = required
        return Action.SetPause(PauseReason.MENU, required)
    }

    fun reset() {
        owned = false
    }
}
