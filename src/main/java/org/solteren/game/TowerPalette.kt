/*
 * Holds an identity color for each tower family id. color falls back to WarmColors.INK for any id
 * not in the map.
 */
package org.solteren.game

/** Identity colors for the eight tower families. */
object TowerPalette {
    val colors: Map<String, Int> = mapOf(
        "watch" to 0xFFFFD166.toInt(),
        "mortar" to 0xFFF28B70.toInt(),
        "relay" to 0xFFCADB7B.toInt(),
        "lance" to 0xFFF7E6B5.toInt(),
        "pulse" to 0xFFE9A95B.toInt(),
        "coil" to 0xFFFFE47A.toInt(),
        "shredder" to 0xFFE6AB94.toInt(),
        "citadel" to 0xFFC1A879.toInt()
    )

    fun color(family: String): Int = colors[family] ?: WarmColors.INK
}
