/*
 * Builds breadth-first distance fields over a map grid toward a destination, and uses them to
 * check tower placements and hero routes. field looks up the map by identity in Maps.all.
 * Registered maps go through a synchronized, access-ordered cache keyed by map index, occupied
 * cells, maze flag, hero-ground flag and destination, while other maps are computed fresh each
 * time. validatePlacement compares the field before and after adding the candidate cell.
 */
package org.solteren.sim

import java.util.ArrayDeque

object RoutePlanner {
    /**
     * Neighbors come in the order up, right, down, left, and the breadth-first search expands in
     * that order.
     */
    fun neighbors(c: Cell) = listOf(Cell(c.x, c.y - 1), Cell(c.x + 1, c.y), Cell(c.x, c.y + 1), Cell(c.x - 1, c.y))

    // Access-ordered LRU cache holding the 16 most recently used route fields
    private val cache = object : LinkedHashMap<RouteKey, RouteField>(16, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<RouteKey, RouteField>) = size > 16
    }

    fun field(map: MapDefinition, occupied: Set<Cell>, maze: Boolean, heroGround: Boolean = false,
              destination: Cell = map.exit): RouteField {
        // The match uses identity (===), so an equal copy of a registered map is never cached.
        val mapIndex = Maps.all.indexOfFirst { it === map }
        if (mapIndex < 0) return computeField(map, occupied, maze, heroGround, destination)
        // toSet copies the occupied cells, so later changes to the caller's set cannot alter a
        // stored key.
        val key = RouteKey(mapIndex, occupied.toSet(), maze, heroGround, destination)
        // The field is computed while the lock is held, so concurrent misses run one after
        // another.
        return synchronized(cache) { cache[key] ?: computeField(map, key.occupied, maze, heroGround, destination).also { cache[key] = it } }
    }

    // Breadth-first distance field from the destination; unreachable cells stay -1
    private fun computeField(map: MapDefinition, occupied: Set<Cell>, maze: Boolean, heroGround: Boolean,
                             destination: Cell): RouteField {
        val distances = IntArray(map.width * map.height) { -1 }
        val queue = ArrayDeque<Cell>()
        fun pass(cell: Cell) = map.contains(cell) && cell !in occupied && (if (heroGround) map.ground(cell) else map.enemyPassable(cell, maze))
        // If the destination cannot be passed, every cell stays -1.
        if (pass(destination)) { distances[destination.y * map.width + destination.x] = 0; queue.add(destination) }
        while (queue.isNotEmpty()) {
            val cell = queue.removeFirst()
            for (next in neighbors(cell)) {
                if (pass(next) && distances[next.y * map.width + next.x] < 0) {
                    // Breadth-first order makes the first visit the shortest: destination 0, its
                    // neighbor 1, that cell's neighbor 2.
                    distances[next.y * map.width + next.x] = distances[cell.y * map.width + cell.x] + 1
                    queue.add(next)
                }
            }
        }
        return RouteField(map, distances)
    }

    /**
     * Towers without a cell are skipped.
     */
    fun occupied(w: WorldState) = w.towers.mapNotNull(TowerState::cell).toSet()

    fun validatePlacement(w: WorldState, cell: Cell): String? {
        val map = Maps.get(w.mapId)
        if (!map.buildable(cell)) return "Choose suitable ground away from roads, water and landmarks"
        if (cell in occupied(w)) return "Tile already occupied"
        if (w.hero.deployed && (cell == w.hero.cell || cell == w.hero.next || cell == w.hero.destination))
            return "Reserved by Mara"
        if (w.enemies.any { it.cell == cell || it.next == cell }) return "An active enemy reserves this tile"
        val before = field(map, occupied(w), w.config.maze)
        val after = field(map, occupied(w) + cell, w.config.maze)
        if (map.entries.any { after.distance(it) < 0 }) return "This would trap an entry route"
        w.enemies.flatMap { listOfNotNull(it.cell, it.next) }.forEach { cur ->
            if (after.distance(cur) < 0) return "This would trap an active enemy"
            // Both each enemy's current and next cells are checked; for example, distance 4 before
            // and 6 after is rejected.
            if (after.distance(cur) > before.distance(cur)) return "Would lengthen an active route; queue for a clear field"
        }
        return null
    }

    fun heroRoute(w: WorldState, cell: Cell) =
        field(Maps.get(w.mapId), occupied(w), true, heroGround = true, destination = cell)

    private data class RouteKey(val mapIndex: Int, val occupied: Set<Cell>, val maze: Boolean,
                                val heroGround: Boolean, val destination: Cell)
}
