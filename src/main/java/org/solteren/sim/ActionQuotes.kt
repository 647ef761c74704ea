/*
 * Judges player actions against a world state and returns a Quote whose last argument is a
 * rejection message, or null when allowed. Carried-Mara placement, queued purchases and wave calls
 * are handled here; everything else goes to EconomySystem.quote. Automatic wave calls reuse the
 * manual launch checks, then add pacing limits.
 */
package org.solteren.sim

object ActionQuotes {
    fun quote(action: Action, w: WorldState): Quote {
        // An id of -1 requests the one-time roster placement of carried Mara; if any condition
        // fails, the already-used rejection is returned.
        if (action is Action.PlaceCarried && action.id == -1L) {
            if (!w.terminal && action.token == w.stageToken && w.hero.deployed && w.hero.cell == null && w.phase in listOf(Phase.PREPARATION, Phase.ACTIVE) && w.config.mode == Mode.EXPEDITION && w.stage == 1) {
                // Free means ground, not in RoutePlanner's occupied cells, and not the map
                // objective.
                val free = Maps.get(w.mapId).ground(action.cell) && action.cell !in RoutePlanner.occupied(w) && action.cell != Maps.get(w.mapId).objective
                return Quote(0, 0, if (free) "Place carried Mara free" else "", if (free) null else "Choose free ground")
            }
            return Quote(0, 0, "", "Mara roster placement already used")
        }
        if (action is Action.Enqueue) {
            val plan = PurchasePlans.reservation(action.action, w)
            return Quote(0, 0, "Add to ordered purchases", if (plan?.canEnqueue == true) null else plan?.quote?.rejection ?: "Already queued or fully planned")
        }
        if (action is Action.LaunchWave) {
            val state = launchState(w, action.resume)
            return Quote(0, 0, "Call wave ${action.expectedWave}", launchRejection(state, action.expectedWave))
        }
        return EconomySystem.quote(action, w)
    }

    // Resuming clears the user and danger pauses before the launch is judged.
    fun launchState(w: WorldState, resume: Boolean) = if (resume) w.copy(pauseReasons = w.pauseReasons - PauseReason.USER - PauseReason.DANGER, acknowledgedDanger = w.dangerKeys) else w

    // Bonus shrinks linearly from 40 to 0 over the schedule window after the last launch.
    fun earlyBonus(w: WorldState): Long {
        val run = w.waves.lastOrNull() ?: return 0
        // Example: 450 ticks after the last launch, 40 * (1800 - 450) / 1800 = 30; at 1800 or more
        // ticks the gap clamps the bonus to 0.
        return 40L * (BalanceV1.SCHEDULE_TICKS - (w.tick - run.launchTick)).coerceIn(0, BalanceV1.SCHEDULE_TICKS.toLong()) / BalanceV1.SCHEDULE_TICKS
    }

    fun launchRejection(w: WorldState, expected: Int): String? = when {
        w.terminal || w.phase == Phase.STAGE_COMPLETE -> "Run or stage ended"
        // Both the last launched wave plus one and the next plan's index must equal the expected
        // wave, refusing repeated or outdated calls.
        expected != w.lastLaunchedWave + 1 || expected != w.nextPlan.index -> "Wave already called or stale"
        expected > w.waveLimit -> "All stage waves have been called"
        w.pauseReasons.isNotEmpty() -> "Play before calling a wave"
        w.dangerKeys.any { it !in w.acknowledgedDanger } -> "Danger takes priority"
        w.waves.count { !it.completed } >= BalanceV1.MAX_ACTIVE_WAVES -> "64 waves are active; let one finish"
        w.config.mode == Mode.EXPEDITION && w.phase == Phase.PREPARATION && w.towers.none { it.cell != null && !it.wreck } -> "Place a live defense before starting"
        w.config.mode == Mode.EXPEDITION && w.phase == Phase.PREPARATION && w.hero.deployed && w.hero.cell == null -> "Place carried Mara before starting"
        else -> null
    }

    /**
     * Only reached when manual checks pass; a latest wave still spawning or launched under
     * MIN_EARLY_TICKS ago blocks the call.
     */
    fun automaticLaunchRejection(w: WorldState, expected: Int): String? =
        launchRejection(w, expected) ?: when {
            w.waves.count { !it.completed } >= 2 -> "Two-wave automation limit"
            else -> w.waves.lastOrNull()?.let {
                when {
                    it.cursor < it.plan.spawns.size -> "Previous wave is still spawning"
                    w.tick - it.launchTick < BalanceV1.MIN_EARLY_TICKS -> "Wait 10 active seconds between calls"
                    else -> null
                }
            }
        }
}
