/*
 * Turns touches on the battle field into a target cell. Only pointer 0 counts, and any other
 * pointer cancels. down arms the gesture only when it lands on a cell, drag returns a cell once
 * the finger has moved far enough, and up returns the final cell and resets.
 */
package org.solteren.game

import kotlin.math.abs
import org.solteren.sim.Cell

class BattleGesture(private val density: Float) {
    private var active = false
    private var dragging = false
    private var startX = 0f
    private var startY = 0f
    fun down(x: Float, y: Float, pointer: Int, bounds: FieldBounds): Boolean {
        if (pointer != 0) { cancel(); return false }
        active = bounds.cell(x, y) != null
        startX = x; startY = y; dragging = false
        return active
    }
    // While dragging, the targeted cell sits above the finger so it stays visible.
    fun drag(x: Float, y: Float, pointer: Int, bounds: FieldBounds): Cell? {
        if (!active || pointer != 0) { cancel(); return null }
        // Movement is summed over both axes, so at density 2 moving 10 across and 7 down exceeds
        // the threshold of 16.
        if (abs(x - startX) + abs(y - startY) > 8f * density) dragging = true
        return if (dragging) bounds.cell(x, y - 38f * density) else null
    }
    fun up(x: Float, y: Float, pointer: Int, bounds: FieldBounds): Cell? =
        if (active && pointer == 0) bounds.cell(x, if (dragging) y - 38f * density else y).also { cancel() } else { cancel(); null }
    fun cancel() { active = false; dragging = false }
}
