package org.solteren.sim

/** Per-cell distance values over a map, stored row by row; distance() is -1 outside the map. */
class RouteField(val map: MapDefinition, private val values: IntArray) {
    /**
     * Returns a copy, so callers cannot alter the stored distances.
     */
    fun getDistances(): IntArray = values.copyOf()
    fun distance(c: Cell): Int = if (map.contains(c)) values[c.y * map.width + c.x] else -1
    /**
     * First neighbor with a smaller non-negative distance; null at a minimum or off-map.
     */
    fun next(c: Cell): Cell? = RoutePlanner.neighbors(c).firstOrNull { distance(it) >= 0 && distance(it) < distance(c) }
}
