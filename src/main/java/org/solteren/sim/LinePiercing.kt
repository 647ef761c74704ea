/*
 * Chooses which enemies a piercing shot hits along the line from a source point through the
 * primary enemy. targets lists the primary id first, then others nearest-first along that line;
 * damagePercent gives the damage share for each index of that list, from 100 for the primary down
 * to 25.
 */
package org.solteren.sim

object LinePiercing {
    const val HALF_WIDTH = 256

    fun targets(source: Pair<Int, Int>, primary: EnemyState, enemies: Collection<EnemyState>, range: Int, count: Int): List<Long> {
        val primaryPosition = position(primary.cell, primary.next, primary.progress)
        val forwardX = (primaryPosition.first - source.first).toLong()
        val forwardY = (primaryPosition.second - source.second).toLong()
        val lengthSquared = forwardX * forwardX + forwardY * forwardY
        if (lengthSquared == 0L) return listOf(primary.id)

        // Project each enemy onto the source->primary line; keep those ahead of the source,
        // within range and within HALF_WIDTH of the line, nearest first.
        val candidates = enemies
            .asSequence()
            .filter { it.id != primary.id }
            .mapNotNull { enemy ->
                val position = position(enemy.cell, enemy.next, enemy.progress)
                val px = (position.first - source.first).toLong()
                val py = (position.second - source.second).toLong()
                val along = px * forwardX + py * forwardY
                val cross = px * forwardY - py * forwardX
                // Both sides are scaled by the line length, so along² ≤ range²·lengthSquared means
                // the projection onto the line lies within range, without taking a square root.
                if (along < 0L || along * along > range.toLong() * range * lengthSquared) {
                    null
                } else {
                    if (cross * cross <= HALF_WIDTH.toLong() * HALF_WIDTH * lengthSquared) along to enemy.id else null
                }
            }
            .sortedWith(compareBy({ it.first }, { it.second }))
            .take((count - 1).coerceIn(0, 4))
            .map { it.second }
            .toList()

        return listOf(primary.id) + candidates
    }

    fun damagePercent(index: Int): Int =
        when (index) {
            0 -> 100
            1 -> 65
            2 -> 40
            3 -> 30
            else -> 25
        }
}
