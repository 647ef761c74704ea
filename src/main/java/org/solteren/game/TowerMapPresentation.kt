/*
 * Picks a tower's map badge name. Recovery, wreck and repair states come first, so they hide any
 * upgrade or branch badge.
 */
package org.solteren.game

import org.solteren.sim.TowerState

object TowerMapPresentation {
    fun badge(t: TowerState, ready: TowerReadiness.Badge): String? = when {
        t.recoveryRemaining > 0 -> "status_clock"
        t.wreck || t.repair != null -> "status_repair"
        t.downtime > 0 -> "status_clock"
        ready.branch -> if (ready.branchFunded) "ready_branch" else "waiting_branch"
        ready.upgrade -> if (ready.upgradeFunded) "ready_upgrade" else "waiting_upgrade"
        else -> null
    }
}
