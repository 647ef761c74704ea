package org.solteren.sim

object BalanceV1 {
    const val START_CREDITS = 300L
    const val SCHEDULE_TICKS = 1_800
    const val MIN_EARLY_TICKS = 300
    const val REDEPLOY_TICKS = 5_400L
    const val REPAIR_TICKS = 120
    const val RECOVERY_TICKS = 240
    const val MAX_ACTIVE_WAVES = 64
    const val MAX_ENEMIES = 240
    /**
     * Negative XP reaches no threshold and is lifted to level 1; 650 XP reaches four, level 4.
     */
    val levels = longArrayOf(0, 120, 320, 650, 1_100, 1_700)
    // Level is the number of XP thresholds reached, kept within 1..6.
    fun level(xp: Long) = levels.count { xp >= it }.coerceIn(1, 6)
}
