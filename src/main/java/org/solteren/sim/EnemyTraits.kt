package org.solteren.sim

/**
 * Named enemy traits as pure functions of [EnemyState], so eligibility decisions can be tested
 * without a live game instance.
 */
object EnemyTraits {
    /** Breaches on its own — siege towers and burrowing sappers are engines, not wave-fillers. */
    fun structural(role: String): Boolean = role == "siege" || role == "sapper"

    /** Roles that back up the rest of the field. */
    fun support(role: String): Boolean = role == "mender" || role == "warden" || role == "bearer"

    /** Tuning for engines that may strike from behind their own marching front. */
    fun attackRange(role: String): Long = if (role == "sapper") 1434L else 2253L
    fun windup(role: String): Int = if (role == "sapper") 24 else 30
    fun cooldown(role: String): Int = if (role == "sapper") 60 else 45

    /**
     * A kiting runner bolts once below half hp (wave 8+) at 1.5× speed; an active slow
     * stops the sprint.
     */
    fun sprinting(e: EnemyState, tick: Long): Boolean =
        e.role == "runner" && e.wave >= 8 && e.hp * 2L < e.stats.hp && tick >= e.slowUntil

    /** A hurt raider (wave 8+) starts recovering once 90 ticks pass since its last hit. */
    fun recovering(e: EnemyState, tick: Long): Boolean =
        e.role == "raider" && e.wave >= 8 && e.hp < e.stats.hp &&
            e.lastHitTick?.let { tick - it >= 90 } == true

    /** Effective fixed-point speed right now — base × sprint boost × martial-order aura. */
    fun speed(e: EnemyState, tick: Long, bearerNearby: Boolean = false): Int =
        e.stats.speed * (if (sprinting(e, tick)) 150 else 100) / 100 *
            (if (bearerNearby) 125 else 100) / 100

    /**
     * Slow-state transition. Legacy mode extends the slow window and keeps the stronger
     * percent while a slow is active; otherwise a fresh or stronger slow replaces the old one.
     */
    fun slowed(e: EnemyState, percent: Int, duration: Int, tick: Long, legacy: Boolean = false): EnemyState =
        if (legacy) e.copy(
            slowUntil = if (percent > 0) maxOf(e.slowUntil, tick + duration) else e.slowUntil,
            slowPercent = if (tick < e.slowUntil) maxOf(e.slowPercent, percent) else percent
        ) else if (percent <= 0) e
        else if (tick >= e.slowUntil || percent > e.slowPercent)
            /**
             * A stronger slow takes over with its own duration, even if that ends sooner than the
             * current one. Any slow applied after expiry starts fresh.
             */
            e.copy(slowUntil = tick + duration, slowPercent = percent)
        else if (percent == e.slowPercent) // Reapply refreshes, never shortens.
            /**
             * An equal slow only extends the window. A weaker slow during an active one falls
             * through and is ignored.
             */
            e.copy(slowUntil = maxOf(e.slowUntil, tick + duration))
        else e

    /** Heal 2% max hp every 30 ticks while [recovering]. */
    fun recover(e: EnemyState, tick: Long): EnemyState =
        if (recovering(e, tick) && (tick - e.lastHitTick!!) % 30 == 0L)
            /**
             * Heals at least 1 hp, so a 40-hp raider still recovers (40/50 is 0). The result never
             * exceeds max hp.
             */
            e.copy(hp = (e.hp + maxOf(1, e.stats.hp / 50)).coerceAtMost(e.stats.hp))
        else e
}
