package org.solteren.game

internal object WarmColors {
    const val INK = 0xFFFFCA78.toInt()
    const val MUTED = 0xFFBD8C54.toInt()

    // Maps a color to a warm amber tone based on its brightest channel.
    fun rgb(rgb: Int, terrain: Boolean = false): Int {
        val red = (rgb ushr 16) and 0xFF; val green = (rgb ushr 8) and 0xFF; val blue = rgb and 0xFF
        var luminance = maxOf(red, green, blue)
        // Terrain colors are brightened by half and capped at 230, e.g. 180 → 230, 100 → 150.
        if (terrain) luminance = (luminance * 3 / 2).coerceAtMost(230)
        return (luminance shl 16) or ((luminance * 68 / 100) shl 8) or (luminance * 20 / 100)
    }
}
