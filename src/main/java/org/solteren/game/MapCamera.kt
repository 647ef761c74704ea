package org.solteren.game

import kotlin.math.floor
import org.solteren.sim.Cell

/**
 * Pan and pinch-zoom over the 12 by 20 field, in world units with y up; cell (x, y) is drawn at
 * world (x, 19 - y). Zoom 1 shows the whole viewport; the centre is kept over the field.
 */
class MapCamera {
    var zoom = 1f
        private set
    var x = 6f
        private set
    var y = 10f
        private set
    private var worldWidth = 12f
    private var worldHeight = 20f

    fun viewport(width: Float, height: Float) {
        worldWidth = width; worldHeight = height; clamp()
    }

    fun reset() {
        zoom = 1f; x = 6f; y = 10f; clamp()
    }

    /** Zooms by the pinch ratio, between the whole field and four times closer. */
    fun scale(factor: Float) {
        // A NaN factor would pass through coerceIn unchanged, so it is rejected along with
        // non-positive ratios.
        if (factor <= 0f || factor.isNaN()) return
        zoom = (zoom * factor).coerceIn(1f, 4f); clamp()
    }

    /** Moves the map with the finger: [dx], [dy] are screen pixels since the last event, y down. */
    fun pan(dx: Float, dy: Float, bounds: FieldBounds) {
        if (bounds.width <= 0f || bounds.height <= 0f) return
        // Pixels become world units at the current zoom. With a 600 px field, 12 units wide and
        // zoom 2, a 100 px drag moves 1 unit, and x falls so the map follows the finger.
        x -= dx * worldWidth / zoom / bounds.width
        // Screen y points down and world y points up, so the sign is the opposite of x.
        y += dy * worldHeight / zoom / bounds.height
        clamp()
    }

    /** The field cell under a screen point, with pan and zoom applied; null off the grid. */
    fun cell(x: Float, y: Float, bounds: FieldBounds): Cell? {
        if (bounds.width <= 0f || bounds.height <= 0f) return null
        val worldX = this.x + ((x - bounds.left) / bounds.width - .5f) * worldWidth / zoom
        val worldY = this.y - ((y - bounds.top) / bounds.height - .5f) * worldHeight / zoom
        val column = floor(worldX).toInt()
        // World y counts up from the bottom, so it is flipped back to a row.
        val row = 19 - floor(worldY).toInt()
        return if (column in 0..11 && row in 0..19) Cell(column, row) else null
    }

    private fun clamp() {
        val halfWidth = worldWidth / zoom / 2
        val halfHeight = worldHeight / zoom / 2
        // When the visible span covers the whole field, the centre is pinned to the middle instead
        // of clamped.
        x = if (halfWidth * 2 >= 12f) 6f else x.coerceIn(halfWidth, 12f - halfWidth)
        y = if (halfHeight * 2 >= 20f) 10f else y.coerceIn(halfHeight, 20f - halfHeight)
    }
}
