package org.solteren.sim

object HeroTraining {
    const val MAX_RANK = 5

    /**
     * Cost grows 150 per rank: training 0 costs 400, training 2 costs 700.
     */
    fun cost(hero: HeroState): Long = 400L + 150L * hero.training
    /**
     * Training 0 needs 10 waves, training 1 needs 20.
     */
    fun requiredWaves(hero: HeroState): Int = 10 * (hero.training + 1)

    // Out-of-combat regeneration: every 30 ticks, once 150 ticks have passed since the last hit
    // and no enemy is close by.
    fun recover(hero: HeroState, enemies: List<EnemyState>, tick: Long): HeroState {
        val cell = hero.cell ?: return hero
        if (!hero.deployed || hero.downtime > 0 || hero.hp >= hero.maxHp || tick % 30L != 0L) return hero
        if (hero.lastDamageTick != null && tick - hero.lastDamageTick < 150L) return hero
        val shifted = position(cell, hero.next, hero.progress)
        // Compared as squared distance to avoid a square root; 9437184 is 3072 squared.
        if (enemies.any { enemy -> distanceSquared(shifted, enemy) <= 9_437_184L }) {
            return hero
        }
        // Heals 1% of maxHp but at least 1, capped at maxHp.
        return hero.copy(hp = (hero.hp + maxOf(1, hero.maxHp / 100)).coerceAtMost(hero.maxHp))
    }
}
