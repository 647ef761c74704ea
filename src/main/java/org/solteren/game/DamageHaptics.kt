/*
 * Compares each world snapshot with the previous one to decide on a haptic pulse when towers lose
 * HP. A new run, a missing snapshot or a rewound tick resets the cooldowns. A drop below 30% max
 * HP fires CRITICAL, spaced at least 150 ticks apart. Otherwise any damage fires ATTACK, spaced at
 * least 60 ticks apart.
 */
package org.solteren.game

import org.solteren.sim.WorldState

internal class DamageHaptics {
    enum class Pulse { ATTACK, CRITICAL }
    private var previous: WorldState? = null
    /**
     * Half of MIN_VALUE lets the first cooldown check pass without `tick` minus this value
     * overflowing.
     */
    private var lastAttack = Long.MIN_VALUE / 2
    private var lastCritical = Long.MIN_VALUE / 2

    fun update(world: WorldState?, enabled: Boolean): Pulse? {
        val old = previous
        previous = world
        if (world == null || old == null || old.runId != world.runId || world.tick < old.tick) {
            lastAttack = Long.MIN_VALUE / 2
            lastCritical = Long.MIN_VALUE / 2
            return null
        }
        if (!enabled || world.stopped || world.tick == old.tick) return null

        val damaged = world.towers.filter { tower ->
            tower.cell != null && old.towers.any {
                it.id == tower.id && it.cell != null &&
                    it.maxHp == tower.maxHp && it.hp > tower.hp
            }
        }
        val crossedCritical = damaged.any { tower ->
            val before = old.towers.first { it.id == tower.id }
            // The integer percent test uses ×100 to avoid division. With maxHp 200 the threshold
            // is 60, so hp 60 before and 59 now counts as crossing.
            tower.hp * 100L < tower.maxHp * 30L && before.hp * 100L >= tower.maxHp * 30L
        }
        if (crossedCritical && world.tick - lastCritical >= 150) {
            lastCritical = world.tick
            // A critical pulse also restarts the attack cooldown, so no ATTACK follows within 60
            // ticks.
            lastAttack = world.tick
            return Pulse.CRITICAL
        }
        if (damaged.isNotEmpty() && world.tick - lastAttack >= 60) {
            lastAttack = world.tick
            return Pulse.ATTACK
        }
        return null
    }
}
