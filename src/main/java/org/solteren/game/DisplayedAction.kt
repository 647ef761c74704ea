/*
 * Keeps the shown preview frozen while pressed.
 */
package org.solteren.game

internal class DisplayedAction(initial: ActionPreview) {
    var preview = initial
        private set

    fun refresh(next: ActionPreview, pressed: Boolean) {
        if (!pressed) preview = next
    }
}
