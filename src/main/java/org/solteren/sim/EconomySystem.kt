/*
 * Turns a planned player action and the current WorldState into a Quote. A Quote is a cost and
 * description, a refund, or a rejection reason with flags for a stale plan or one that is only
 * waiting; a rejection may carry the debt the action will cost once allowed. quote checks action
 * kinds in a fixed order: mode and terminal guards, tower placement and Mara actions, relay
 * repair, then actions aimed at an existing tower through entityId, and finally a generic planning
 * quote. Tower prices come from Catalog prices and maintenance values through Catalog.ceilPercent,
 * and repairDiscount lowers repair costs under one doctrine. transformed and reshape rebuild a
 * tower after a family, tier or branch change, rescaling its HP, attack timer, salvage basis and
 * damage debt to the new stats.
 */
package org.solteren.sim

/** Prices and validates planned actions against the current world state. */
internal object EconomySystem {
    const val CAMP_SUPPLIES = 300L
    /**
     * Percentage of the maintenance value charged by a Recover quote, with no repair discount
     * applied.
     */
    const val RECOVERY_PERCENT = 35

    /**
     * Catalog asset value for the tower's family, tier and branch; it is the base for repair,
     * recovery and respecialization prices.
     */
    fun maintenanceValue(t: TowerState): Long = Catalog.asset(t.family, t.tier, t.branch)

    fun quote(action: Action, w: WorldState): Quote {
        // Rejected quotes still carry a debt, so a plan that is only waiting can show what it will
        // cost. stale marks a plan built on outdated state, and waits marks one that may succeed
        // later.
        fun reject(reason: String, stale: Boolean = false, waits: Boolean = false, debt: Long = 0L) =
            Quote(debt, 0L, "", reason, stale, waits)
        // Shorthand for a rejection flagged as waiting but not stale.
        fun waits(reason: String, debt: Long = 0L) =
            Quote(debt, 0L, "", reason, waiting = true)
        // ContinueEndless is accepted only in mission mode with no scenario id.
        if (action is Action.ContinueEndless && (w.config.mode != Mode.MISSION || w.config.scenarioId != null))
            return reject("This is not a short mission")
        // Convert is always rejected and flagged stale, even after the run ends, because this
        // check comes before the terminal check.
        if (action is Action.Convert) return reject("Conversion removed; remove this plan and build a new tower", true)
        if (w.terminal) return reject("Run has ended")
        if (action is Action.Place) {
            val definition = Catalog.towers[action.family] ?: return reject("Unknown tower")
            if (!SpecialMissions.allows(w.config, action.family)) {
                return reject("This mission does not supply ${definition.name}")
            }
            // validatePlacement returns a reason for an invalid cell and null otherwise; the let
            // returns that reason straight out of quote.
            RoutePlanner.validatePlacement(w, action.cell)?.let { return reject(it) }
            if (action.family == "citadel") {
                // Uniqueness is checked before the wave gate, so a second Citadel gets a hard
                // rejection rather than a waiting quote.
                if (w.towers.any { it.family == "citadel" }) {
                    return reject("Only one Citadel identity per run")
                }
                if (w.lastLaunchedWave < 12) {
                    // Before wave 12 the plan waits and carries the Citadel price as its debt.
                    return waits("Citadel available from global wave 12", definition.price)
                }
            }
            return Quote(
                cost = definition.price,
                description = "${definition.name}, tier 1 • 2s deployment"
            )
        }
        if (action is Action.DeployHero) {
            if (!SpecialMissions.allows(w.config, "mara")) {
                return reject("This mission supplies stationary towers only")
            }
            if (w.hero.deployed) return reject("Mara is already deployed")
            val m = Maps.get(w.mapId)
            // The cell must be ground, must not be occupied and must not be the objective.
            if (!m.ground(action.cell) || action.cell in RoutePlanner.occupied(w) ||
                action.cell == Maps.get(w.mapId).objective
            ) return reject("Choose free passable ground")
            if (w.lastLaunchedWave < 6)
                // The waiting debt uses the same 400/500 rule as the final price below, so a
                // queued plan shows its real cost.
                return waits(
                    "Mara available from global wave 6",
                    if (!w.hero.everDeployed) 400L else 500L
                )
            // Remaining ticks are rounded up to whole seconds, so a single remaining tick still
            // reads as 1 second, not 0. This case is a waiting rejection, not a stale one.
            if (w.tick < w.hero.redeployReadyTick) return reject(
                "Redeploy in ${((w.hero.redeployReadyTick - w.tick) + TICKS_PER_SECOND - 1L) / TICKS_PER_SECOND} simulation seconds",
                waits = true
            )
            return Quote(
                cost = if (w.hero.everDeployed) 500L else 400L,
                description = "Mara • 3s deployment; defeat requires 180s and 500 credits"
            )
        }
        if (action is Action.TrainHero) {
            // A plan made at a different training rank is stale.
            if (action.expectedRank != w.hero.training)
                return reject("Mara training changed; refresh this plan", true)
            if (!w.hero.deployed || w.hero.cell == null || w.phase == Phase.STAGE_COMPLETE)
                return reject("Place Mara on the field first")
            if (w.hero.training >= HeroTraining.MAX_RANK) return reject("Mara training complete")
            val need = HeroTraining.requiredWaves(w.hero)
            // The training cost is carried as debt while the wave requirement is unmet.
            if (w.completedWaves < need) return waits("Clear $need waves to train Mara", HeroTraining.cost(w.hero))
            return Quote(
                cost = HeroTraining.cost(w.hero),
                description = "+40% base damage, +30% base HP · retains damage fraction"
            )
        }
        if (action is Action.MoveHero) {
            val h = w.hero
            if (!h.deployed || h.cell == null) return reject("Mara is not on the field")
            // A negative distance from the route toward the destination to Mara's cell counts as
            // no path.
            if (action.cell == Maps.get(w.mapId).objective ||
                RoutePlanner.heroRoute(w, action.cell).distance(h.cell) < 0
            ) return reject("Mara cannot reach that destination")
            return Quote(description = "Move Mara")
        }
        if (action is Action.Brace) {
            if (w.growth.maraLevel < 3) return reject("Brace unlocks at Mara level 3")
            if (!w.hero.deployed || w.hero.cell == null) return reject("Place Mara on the field first")
            // A Brace that is already pending counts as cooling down, so it cannot be queued
            // twice.
            if (w.tick < w.hero.abilityReadyTick || w.hero.pendingBrace)
                return reject("Brace is cooling down")
            return Quote(description = "50% damage reduction for 6s • 60s cooldown")
        }
        // A Repair keyed 0 targets the relay objective rather than a tower.
        val key = entityId(action)
        if (action is Action.Repair && key == 0L) {
            if (Maps.get(w.mapId).objective == null) return reject("No objective")
            if (w.objectiveHp <= 0)
                return reject("Relay destroyed")
            if (w.objectiveHp >= 500 || w.objectiveRepair != null)
                return reject("Relay is healthy or already repairing")
            // Charges 15% of the missing relay HP, rounded up, with a floor of 5. Example: hp 300
            // gives 200*7500 = 1,500,000, and (1,500,000 + 49,999) / 50,000 = 30. hp 490 gives 2,
            // which is raised to 5.
            val baseDebt = (((500 - w.objectiveHp) * 7500L +
                500 * 100L - 1L) /
                (500 * 100L)).coerceAtLeast(5L)
            return Quote(
                cost = repairDiscount(baseDebt, w),
                description = "Restore ${500 - w.objectiveHp} relay HP over 4s"
            )
        }
        // A key that resolves to no tower is a stale plan, so it is rejected and flagged as
        // stale. A null key falls through to the generic planning quote.
        val t = w.towers.firstOrNull { it.id == key } ?: if (key != null) {
            return reject("Tower no longer exists", true)
        } else null
        if (t != null) {
            // asset caps the salvage refund; maintenance prices repair, recovery and
            // respecialization.
            val asset = Catalog.asset(t)
            val maintenance = maintenanceValue(t)
            if (action is Action.LearnSkill) {
                val node = TowerSkills.nodes[action.nodeId] ?: return reject("Unknown skill", true)
                // The plan's family and skill snapshot must match the tower, and payload must
                // accept the expected set; otherwise the plan is stale.
                if (action.family != t.family || action.expectedSkills != t.skills ||
                    !TowerSkills.payload(action.family, action.expectedSkills)
                ) return reject("Skills changed; refresh this plan", true)
                // The node must belong to the family and not yet be learned. No learned node may
                // exclude it, and a free slot must remain.
                if (node !in TowerSkills.available(t.family) || node.id in t.skills ||
                    node.excludes in t.skills || t.skills.size >= TowerSkills.MAX_NODES
                ) return reject("Skill unavailable", true)
                if (TowerSkills.parents(node, t.family).any { it !in t.skills })
                    return reject("Learn the connected foundations first", true)
                // The cost is computed before the tier, XP and repair checks so that each waiting
                // quote carries it. The first unmet condition, in that order, is the one reported.
                val cost = TowerSkills.cost(node, t.family)
                if (t.tier < node.tier)
                    return waits("Requires tier ${node.tier}", cost)
                if (t.combatXp < node.xp)
                    return waits("Requires ${node.xp} tower XP", cost)
                if (t.wreck || t.repair != null || t.recoveryRemaining > 0)
                    return waits("Finish repair/recovery first", cost)
                return Quote(
                    cost,
                    description = "${node.name} · ${node.description} · 2s downtime"
                )
            }
            if (action is Action.ResetSkills) {
                if (action.family != t.family || action.expectedSkills != t.skills || t.skills.isEmpty())
                    return reject("Skills changed; refresh", true)
                // The reset needs a placed tower that is not being repaired or recovered. The
                // field must be empty of enemies, and no queued plan may target this tower.
                if (t.cell == null || t.wreck || t.repair != null || t.recoveryRemaining > 0 ||
                    w.enemies.isNotEmpty() || w.queue.any { entityId(it.action) == t.id }
                ) return reject("Reset with no enemies on the field, tower plans or maintenance")
                val catalogPrice = Catalog.towers.getValue(t.family).price
                // Half the catalog price, with a minimum of 30. Example: price 100 costs 50, and
                // price 40 costs 30 instead of 20.
                return Quote(
                    maxOf(30L,
                        Catalog.ceilPercent(catalogPrice, 50)),
                    description = "Reset skills without refund · 3s downtime"
                )
            }
            if (action is Action.FitArmor) {
                // A plan made at a different armor level is stale.
                if (action.expectedLevel != TowerArmor.level(t))
                    return reject("Armor level changed; refresh this plan", true)
                if (TowerArmor.level(t) >= TowerArmor.MAX_LEVEL) return reject("Armor at maximum level", true)
                if (t.wreck || t.repair != null || t.recoveryRemaining > 0)
                    return reject("Finish repair/recovery first", waits = true, debt = TowerArmor.cost(t))
                return Quote(
                    TowerArmor.cost(t),
                    description = "Armor ${TowerArmor.level(t)} → ${TowerArmor.level(t) + 1} · " +
                        "${TowerArmor.reduction(TowerArmor.advance(t))}% less siege damage · 2s downtime"
                )
            }
            if (action is Action.TrainTower) {
                if (action.expectedRank != TowerMastery.rank(t))
                    return reject("Tower mastery changed; refresh this plan", true)
                // Mastery applies only to max-tier towers in endless mode.
                if (t.tier != TowerEvolution.MAX_TIER || w.config.mode != Mode.ENDLESS)
                    return reject("Mastery requires endless tier 10")
                if (TowerMastery.rank(t) >= TowerMastery.MAX_RANK)
                    return reject("Mastery complete")
                if (t.wreck || t.repair != null || t.recoveryRemaining > 0)
                    return reject("Finish repair/recovery first", waits = true, debt = TowerMastery.cost(t))
                val need = TowerMastery.requiredWaves(t)
                if (w.completedWaves < need)
                    return waits("Clear $need waves for mastery ${TowerMastery.rank(t) + 1}", TowerMastery.cost(t))
                // The track changes only the description; both tracks cost TowerMastery.cost(t).
                return Quote(
                    TowerMastery.cost(t),
                    description = if (action.track == TrainingTrack.POWER)
                        "+10% base damage · 2s downtime" else "+15% base HP, +1% resistance · 2s downtime"
                )
            }
            if (action is Action.Upgrade) {
                // The plan must match the tower's current tier, family and branch.
                if (action.tier != t.tier || action.family != t.family || action.branch != t.branch)
                    return reject("Tower changed; edit this plan", true)
                val def = Catalog.towers.getValue(t.family)
                // upgradePercent is indexed by tier minus 1, clamped to the last entry, so tiers
                // past the table reuse the final percentage.
                val debt = Catalog.ceilPercent(
                    def.price,
                    TowerEvolution.upgradePercent[(t.tier - 1).coerceAtMost(TowerEvolution.upgradePercent.lastIndex)]
                )
                // This check comes before the max-tier check, so a wrecked max-tier tower gets a
                // waiting quote with debt rather than "Already at maximum tier".
                if (t.wreck || t.recoveryRemaining > 0 || t.repair != null)
                    return reject("Finish repair/recovery before upgrading", waits = true, debt = debt)
                if (t.tier >= TowerEvolution.MAX_TIER) return reject("Already at maximum tier")
                // From tier 6, the next tier requires endless mode.
                if (t.tier >= 6 && w.config.mode != Mode.ENDLESS)
                    return reject("Endless mode required for tier ${t.tier + 1}")
                val need = TowerEvolution.requiredWaves(t.tier + 1)
                if (w.completedWaves < need) return waits("Clear $need waves for tier ${t.tier + 1}", debt)
                return Quote(
                    cost = debt,
                    description = "Tier ${t.tier + 1} • retains damage fraction • 2s downtime"
                )
            }
            if (action is Action.Specialize) {
                if (action.tier != t.tier || action.family != t.family ||
                    action.oldBranch != t.branch
                ) return reject("Tower changed; edit this plan", true)
                // Choices are read as if the tower were at least tier 2, so a tier-1 tower can
                // still pick a branch and receive the waiting quote below.
                val choices = TowerEvolution.choices(t.copy(tier = maxOf(2, t.tier))).map { it.id }
                if (action.branch !in choices) return reject("Invalid specialization")
                val basePrice = Catalog.towers.getValue(t.family).price
                // A first specialization costs 50% of the base price. Moving from a non-evolved to
                // an evolved branch costs EVOLUTION_PERCENT of the base price. Any other
                // respecialization costs 25% of maintenance, at least 30; for example, maintenance
                // 80 gives 20, which is raised to 30.
                val debt = when {
                    t.branch == null -> Catalog.ceilPercent(basePrice, 50)
                    !TowerEvolution.evolved(t.branch) && TowerEvolution.evolved(action.branch) ->
                        Catalog.ceilPercent(basePrice, TowerEvolution.EVOLUTION_PERCENT)
                    else -> Catalog.ceilPercent(
                        maintenance, 25
                    ).coerceAtLeast(30L)
                }
                if (t.tier < 2) return waits("Upgrade to tier 2 first", debt)
                if (t.wreck || t.recoveryRemaining > 0 || t.repair != null)
                    return reject("Finish repair/recovery first", waits = true, debt = debt)
                // A same-branch request is rejected only after the tier and repair checks pass.
                if (t.branch == action.branch) return reject("Already specialized")
                return Quote(
                    cost = debt,
                    description = "${action.branch} • paid ${if (t.branch == null) "specialization" else "respecialization"} • 3s downtime"
                )
            }
            if (action is Action.Repair) {
                // A wreck must be recovered first; its waiting debt is 25% of maintenance with the
                // doctrine discount applied.
                if (t.wreck) return waits(
                    "Recover wreckage first",
                    repairDiscount(
                        Catalog.ceilPercent(maintenance, 25),
                        w
                    )
                )
                if (t.hp >= t.maxHp || t.repair != null) return reject("Healthy or already repairing")
                // Charges 25% of the maintenance value scaled by the missing HP fraction, rounded
                // up, with a floor of 5. Example: maintenance 400, maxHp 200, hp 100 gives (25*400*100
                // + 19999)/20000 = 50 credits.
                val debt = ((25L * maintenance *
                    (t.maxHp - t.hp) + t.maxHp * 100L - 1L) / (t.maxHp * 100L))
                    .coerceAtLeast(5L)
                return Quote(
                    cost = repairDiscount(debt, w),
                    description = "Restore ${t.maxHp - t.hp} HP over 4s; incoming damage remains"
                )
            }
            if (action is Action.Recover) {
                // Recovering a tower that is not a wreck means the plan is stale.
                if (!t.wreck) return reject("Tower is not wreckage", true)
                if (t.recoveryRemaining > 0) return reject("Recovery already underway")
                return Quote(
                    cost = Catalog.ceilPercent(maintenance, RECOVERY_PERCENT),
                    description = "Retain tier/branch • 8s rebuild to 60% HP • 2s warmup"
                )
            }
            if (action is Action.Salvage) {
                // An intact Citadel cannot be sold, but its wreck can be cleared.
                if (t.family == "citadel" && !t.wreck) return reject("Citadel cannot be sold")
                // The refund is 40% of the smaller of salvage basis and asset value, scaled by the
                // HP fraction and truncated. Example: basis 300, asset 400, hp 50, maxHp 100 gives
                // 300*40*50 / 10000 = 60. A wreck refunds nothing.
                val refund = if (t.wreck) 0L else minOf(t.salvageBasis, asset) *
                    40L * t.hp / (t.maxHp * 100L)
                return Quote(
                    refund = refund,
                    description = if (t.wreck) "Clear wreck; retained upgrades will be lost"
                        else "Remove tower • refund $refund credits"
                )
            }
            if (action is Action.SetRepairThreshold) {
                // Only these five percentages are accepted; a bad value is rejected without the
                // stale or waiting flags.
                if (action.percent !in listOf(-1, 0, 30, 50, 70))
                    return Quote(rejection = "Invalid repair threshold")
                return Quote(description = "Auto repair threshold saved")
            }
            if (action is Action.SetTargeting) {
                // TargetPolicy.valid decides whether the mode and priority list combine into an
                // accepted strategy.
                if (!TargetPolicy(action.targeting, action.priorities).valid())
                    return Quote(rejection = "Invalid targeting strategy")
                return Quote(description = "Targeting strategy saved; used for new towers")
            }
            if (action is Action.PlaceCarried) {
                // The token must match the stage, the tower must be unplaced, the phase must be
                // preparation or active, and the mode must be expedition. Any mismatch is reported
                // as stale.
                if (action.token != w.stageToken || t.cell != null || w.phase !in listOf(
                        Phase.PREPARATION, Phase.ACTIVE
                    ) || w.config.mode != Mode.EXPEDITION
                ) return reject("Roster placement already used or stale", true)
                RoutePlanner.validatePlacement(w, action.cell)?.let { return reject(it) }
                // A carried placement has no cost.
                return Quote(description = "Place carried ${t.family} free once")
            }
        }
        // Actions not matched above, including tower actions of other kinds, get a free generic
        // quote.
        return Quote(description = "Planning action")
    }

    /**
     * The maintenance doctrine cuts repair costs to 90%; for example, 50 becomes 45.
     */
    private fun repairDiscount(cost: Long, w: WorldState): Long =
        if (w.growth.doctrine == "maintenance")
            Catalog.ceilPercent(cost, 90)
        else cost

    /**
     * Copies the tower with its new family, tier and branch, then lets reshape fit its live values
     * to the new stats.
     */
    fun transformed(
        t: TowerState,
        family: String,
        tier: Int,
        branch: String?,
        w: WorldState,
        downtime: Int,
        eligibleAdded: Long = 0L
    ): TowerState {
        return reshape(
            t,
            t.copy(family = family, tier = tier, branch = branch),
            w,
            downtime,
            eligibleAdded
        )
    }

    fun reshape(
        t: TowerState,
        candidate: TowerState,
        w: WorldState,
        downtime: Int,
        eligibleAdded: Long
    ): TowerState {
        // Both stat sets use the same growth, so only the tower change moves the numbers.
        val old = Catalog.stats(t, w.growth)
        val next = Catalog.stats(candidate, w.growth)
        // HP keeps its fraction of max HP, truncated but never below 1. Example: 50/100 moving to
        // a max of 160 gives 80. t.maxHp must be nonzero.
        val hp = (t.hp.toLong() * next.maxHp / t.maxHp)
            .coerceAtLeast(1L).toInt()
        // The attack countdown is scaled by the ratio of new to old interval, rounded up, and
        // never drops below its current value. Example: remaining 10, old 20, new 30 gives (300 +
        // 19) / 20 = 15. A shorter new interval leaves it at 10.
        val attack = maxOf(
            t.attackRemaining,
            ((t.attackRemaining.toLong() * next.interval + old.interval - 1) / old.interval)
                .toInt()
        )
        // The salvage basis grows by eligibleAdded but never exceeds the new asset value, and the
        // longer of the existing and requested downtime wins. The hostile damage debt is capped at
        // the HP the reshaped tower is missing.
        return candidate.copy(
            hp = hp,
            maxHp = next.maxHp,
            salvageBasis = minOf(
                t.salvageBasis + eligibleAdded, Catalog.asset(candidate)
            ),
            attackRemaining = attack,
            downtime = maxOf(t.downtime, downtime),
            hostileDamageDebt = minOf(t.hostileDamageDebt, next.maxHp - hp)
        )
    }
}
