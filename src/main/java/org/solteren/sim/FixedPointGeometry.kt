/*
 * Computes fixed-point positions of cell centers and of enemies moving between cells, and squared
 * distances between such points using Long arithmetic.
 */
package org.solteren.sim

// Positions are fixed-point: 1024 units per cell, measured from the cell center.
fun position(cell: Cell, next: Cell?, progress: Int): Pair<Int, Int> =
    positionX(cell, next, progress) to positionY(cell, next, progress)

/**
 * Progress is a linear offset toward the next cell: with cell.x 2, next.x 3 and progress 512, the
 * result is 2*TILE + TILE/2 + 512; a null next gives the bare center.
 */
private fun positionX(cell: Cell, next: Cell?, progress: Int): Int =
    cell.x * TILE + TILE / 2 +
        (if (next == null) 0 else (next.x - cell.x) * progress)

private fun positionY(cell: Cell, next: Cell?, progress: Int): Int =
    cell.y * TILE + TILE / 2 +
        (if (next == null) 0 else (next.y - cell.y) * progress)

fun distanceSquared(a: Pair<Int, Int>, b: Pair<Int, Int>) = squaredDistance(a.first, a.second, b.first, b.second)

fun distanceSquared(a: Pair<Int, Int>, b: EnemyState) = squaredDistance(
    a.first, a.second,
    positionX(b.cell, b.next, b.progress),
    positionY(b.cell, b.next, b.progress),
)

fun distanceSquared(a: EnemyState, b: EnemyState) = squaredDistance(
    positionX(a.cell, a.next, a.progress),
    positionY(a.cell, a.next, a.progress),
    positionX(b.cell, b.next, b.progress),
    positionY(b.cell, b.next, b.progress),
)

fun center(cell: Cell): Pair<Int, Int> {
    return (cell.x * TILE + TILE / 2) to (cell.y * TILE + TILE / 2)
}

/**
 * Widening to Long before subtracting keeps dx*dx and the sum from overflowing Int at large
 * fixed-point coordinates.
 */
private fun squaredDistance(ax: Int, ay: Int, bx: Int, by: Int): Long {
    val dx = ax.toLong() - bx
    val dy = ay.toLong() - by
    return dx * dx + dy * dy
}
