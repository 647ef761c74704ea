/*
 * Derives badge flags from action quotes: an upgrade is unlocked when its quote carries no
 * rejection and funded when its cost also fits current credits, and a branch choice follows the
 * same rule across every offered branch. Cache holds one badge map per world object it receives.
 */
package org.solteren.game

import org.solteren.sim.Action
import org.solteren.sim.ActionQuotes
import org.solteren.sim.TowerEvolution
import org.solteren.sim.TowerState
import org.solteren.sim.WorldState

/** Whether a tower's upgrade or branch choice is unlocked now, and whether credits cover it. */
object TowerReadiness {
    data class Badge(
        val upgrade: Boolean = false,
        val upgradeFunded: Boolean = false,
        val branch: Boolean = false,
        val branchFunded: Boolean = false,
    )

    fun badge(t: TowerState, w: WorldState): Badge {
        val upgrade = ActionQuotes.quote(Action.Upgrade(t.id, t.tier, t.family, t.branch), w)
        /**
         * Branches are quoted only while the tower needs a choice, and rejected ones are dropped,
         * so the branch flag means at least one branch is allowed now and its funded flag means at
         * least one of those is affordable.
         */
        val branches = if (!TowerEvolution.needsChoice(t)) emptyList() else TowerEvolution.choices(t)
            .map { ActionQuotes.quote(Action.Specialize(t.id, it.id, t.tier, t.family, t.branch), w) }
            .filter { it.rejection == null }
        return Badge(
            upgrade.rejection == null, upgrade.rejection == null && upgrade.cost <= w.credits,
            branches.isNotEmpty(), branches.any { it.cost <= w.credits },
        )
    }

    /** Badges of the last world seen, computed again only when the world changes. */
    class Cache {
        private var world: WorldState? = null
        private var badges: Map<Long, Badge> = emptyMap()

        fun get(world: WorldState): Map<Long, Badge> {
            // The check is by identity, so a distinct but equal world still triggers a recompute.
            if (world !== this.world) {
                this.world = world
                // Only placed towers that are not wrecks get a badge; other ids are absent from
                // the map.
                badges = world.towers.filter { it.cell != null && !it.wreck }.associate { it.id to badge(it, world) }
            }
            return badges
        }
    }
}
