/*
 * Marks big and elite waves and scales base EnemyStats into elite or boss variants, widening to
 * Long before clamping to caps.
 */
package org.solteren.sim

/** Pure helpers for bounded late-run army pressure and climax markers. */
object Endgame {
    const val FIRST_ELITE_WAVE = 25
    const val ELITE_INTERVAL = 5
    private val roles = listOf("siege", "runner", "bulwark", "raider")

    fun bigWave(wave: Int): Boolean =
        wave > 0 && (wave % 4 == 0 || eliteRole(wave) != null || (wave >= 30 && wave % 10 == 0))

    /**
     * Checks next through next+2, dropping any above limit; e.g. next 22 with limit 30 returns 24.
     */
    fun upcomingBigWave(next: Int, limit: Int): Int? =
        (0..2).map { next.toLong() + it }
            .mapNotNull { it.takeIf { value -> value <= limit }?.toInt() }
            .firstOrNull(::bigWave)

    fun eliteRole(wave: Int): String? =
        if (wave >= FIRST_ELITE_WAVE && (wave - FIRST_ELITE_WAVE) % ELITE_INTERVAL == 0) {
            // Roles cycle on each elite wave: 25 siege, 30 runner, 35 bulwark, 40 raider, then 45
            // siege again.
            roles[((wave - FIRST_ELITE_WAVE) / ELITE_INTERVAL) % roles.size]
        } else null

    /**
     * Waves below 25 count as zero and give 3; one more is added per 20 waves, reaching the cap of
     * 8 at wave 125.
     */
    fun eliteCount(wave: Int): Int =
        (3 + ((wave.toLong() - FIRST_ELITE_WAVE).coerceAtLeast(0) / 20)).coerceAtMost(8).toInt()

    fun elite(stats: EnemyStats, role: String): EnemyStats {
        // Bulwark gets 2.5× hp and other roles 2×.
        val hp = (stats.hp.toLong() * (if (role == "bulwark") 250 else 200) / 100)
            .coerceAtMost(10_000_000L).toInt()
        val speed = if (role == "runner") stats.speed * 120 / 100 else stats.speed
        val armor = if (role == "bulwark") stats.armor + 12 else stats.armor
        // Of the rotated roles, only siege counts as structural here.
        val siege = if (EnemyTraits.structural(role))
            (stats.siegeDamage * 175L / 100).coerceAtMost(1_000_000L).toInt()
        else stats.siegeDamage
        return stats.copy(
            hp = hp, speed = speed, armor = armor,
            reward = stats.reward * 3, siegeDamage = siege, elite = true
        )
    }

    fun boss(stats: EnemyStats): EnemyStats =
        stats.copy(
            hp = (stats.hp.toLong() * 6).coerceAtMost(10_000_000L).toInt(),
            reward = stats.reward * 12,
            siegeDamage = (stats.siegeDamage.toLong() * 2).coerceAtMost(1_000_000L).toInt(),
            boss = true
        )
}
