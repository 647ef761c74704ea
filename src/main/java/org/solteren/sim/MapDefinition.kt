/*
 * Holds a 12 by 20 tile map read as rows[y][x]; off-map cells read as '#', so they are never
 * ground, buildable or passable.
 */
package org.solteren.sim

data class MapDefinition(
    val id: String,
    val title: String,
    val rows: List<String>,
    val entries: List<Cell>,
    val exit: Cell,
    val objective: Cell? = null,
) {
    val width: Int = 12
    val height: Int = 20

    fun contains(c: Cell): Boolean = c.x in 0 until width && c.y in 0 until height

    fun terrain(c: Cell): Char = if (contains(c)) rows[c.y][c.x] else '#'

    fun ground(c: Cell): Boolean = contains(c) && terrain(c) !in "#f~"

    fun buildable(c: Cell): Boolean =
        terrain(c) == '.' &&
            c !in entries &&
            c != exit &&
            c != objective

    /**
     * In maze mode enemies may walk any ground cell except the objective; otherwise only 'r'
     * tiles.
     */
    fun enemyPassable(c: Cell, maze: Boolean): Boolean =
        if (maze) ground(c) && c != objective else terrain(c) == 'r'
}
