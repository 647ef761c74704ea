/*
 * Settles one RunResult into a ProfileState. It works out completed maps and scenarios, gathers
 * achievements from two lists, and keeps only those not yet held. It then prices those
 * achievements in XP and returns a copy with XP, best waves, history and lifetime totals advanced.
 */
package org.solteren.sim

/** Central, once-only result settlement. */

object ProgressionSystem {
    fun reduce(profile: ProfileState, r: RunResult): ProfileState {
        // A run id already in settledRunIds returns the profile unchanged, so settling the same
        // result twice grants nothing.
        if (r.runId in profile.settledRunIds) return profile
        val won = r.outcome == Phase.VICTORY
        // Only a won run with no scenario completes maps: an expedition completes both pine and
        // basalt, and other modes complete their own mapId.
        val completed = (profile.completedMaps + if (won && r.scenarioId == null)
            if (r.mode == Mode.EXPEDITION) listOf("pine", "basalt") else listOf(r.mapId) else emptyList()).distinct()
        val newAchievements = buildList {
            if (won && r.mode == Mode.MISSION && r.scenarioId == null) add("first_defense")
            if (won && r.lostTowers <= 1) add("careful_hands")
            if ("pine" in completed && "basalt" in completed) add("crossroads")
            if (r.maze && r.completedWaves >= 12) add("route_architect")
            if (r.mode == Mode.ENDLESS && r.completedWaves >= 30) add("endurance")
            if (won && r.mode == Mode.EXPEDITION) add("together")
            // Lifetime totals including this run, so this run can cross the thresholds; a missing
            // combat record merges as an empty BattleRecord.
            val combat = profile.lifetimeCombat.merged(r.combat ?: BattleRecord())
            if (r.completedWaves >= 50 && r.mode == Mode.ENDLESS) add("long_watch")
            if ((r.combat?.bosses ?: 0) >= 3) add("commander_hunter")
            if (combat.damageByFamily.values.fold(0L, BattleRecord::add) >= 1_000_000L) add("million_damage")
            if (combat.repairedHp >= 10_000L) add("field_mechanic")
            if ((r.combat?.armorPackages ?: 0) >= 5) add("armored_line")
        }
        // A won scenario run adds its scenarioId; takeIf gives null on a loss, and listOfNotNull
        // drops it.
        val specialDone = (profile.completedScenarios + listOfNotNull(r.scenarioId.takeIf { won })).distinct()
        val achievements = buildList {
            addAll(newAchievements)
            if (won && r.mode == Mode.MISSION && r.leaks == 0) add("perfect_defense")
            if (won && r.mode == Mode.MISSION && r.lostTowers == 0) add("clean_defense")
            if (won && r.mode == Mode.MISSION && r.scenarioId == null && r.difficulty == Difficulty.VETERAN) add("veteran_defense")
            if (completed.size >= 6) add("cartographer")
            if (Maps.selectableIds.all { it in completed }) add("all_routes")
            if (specialDone.isNotEmpty()) add("first_contract")
            if (specialDone.size >= 4) add("field_agent")
            if (SpecialMissions.all.all { it.id in specialDone }) add("common_cause")
            if (won) {
                // Counts the families other than mara and citadel that dealt positive damage in
                // this run; four or more earns mixed_battery.
                val families = r.combat?.damageByFamily?.count { (family, damage) ->
                    family != "mara" && family != "citadel" && damage > 0L
                } ?: 0
                if (families >= 4) add("mixed_battery")
            }
            val combat = profile.lifetimeCombat.merged(r.combat ?: BattleRecord())
            if ((combat.damageByFamily["lance"] ?: 0L) >= 100_000L) add("lance_master")
            if ((combat.damageByFamily["pulse"] ?: 0L) >= 50_000L) add("pulse_master")
            if (combat.towersBuilt >= 100L) add("quartermaster")
        }.filter { it !in profile.achievements }
        val settled = r.copy(awards = achievements)
        // XP per fresh award: expansion achievements give 0, first_defense and careful_hands 40,
        // crossroads 60, route_architect 50, others 80; crossroads plus cartographer gives 140.
        val grantedXp = achievements.sumOf {
            when {
                it in Catalog.expansionAchievements.keys -> 0L
                it == "first_defense" || it == "careful_hands" -> 40L
                it == "crossroads" -> 60L
                it == "route_architect" -> 50L
                else -> 80L
            }
        }
        // A run in scenario x yields special:x: followed by mode, map, difficulty and maze; other
        // runs omit the prefix.
        val key = listOfNotNull(r.scenarioId?.let { "special:$it:" })
            .joinToString("") + "${r.mode}:${r.mapId}:${r.difficulty}:${r.maze}"
        // addExact throws on Long overflow rather than wrapping; results keeps the last 100 runs,
        // and bestRuns is rebuilt from the prior bests, all prior results and this run.
        return profile.copy(
            commanderXp = Math.addExact(profile.commanderXp, settled.commanderXp + grantedXp),
            maraXp = Math.addExact(profile.maraXp, settled.maraXp),
            citadelXp = Math.addExact(profile.citadelXp, settled.citadelXp),
            achievements = (profile.achievements + achievements).distinct(),
            completedMaps = completed,
            bestWaves = profile.bestWaves + (key to maxOf(profile.bestWaves[key] ?: 0, settled.completedWaves)),
            settledRunIds = profile.settledRunIds + settled.runId,
            results = (profile.results + settled).takeLast(100),
            bestRuns = (profile.bestRuns + profile.results + settled).let(BattleRecord::best),
            lifetimeCombat = profile.lifetimeCombat.merged(settled.combat ?: BattleRecord()),
            lifetimeTicks = BattleRecord.add(profile.lifetimeTicks, settled.ticks),
            completedScenarios = specialDone
        )
    }
}
