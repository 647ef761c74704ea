/*
 * Plans purchases against a queue of pending rows, and skips rows whose status is "STALE"
 * throughout. maintenanceOrder and insertionIndex move recoveries and repairs ahead of other rows
 * for the same owner. projectedWorld replays rows through EconomySystem quotes to build the world
 * as it would be once those rows are bought. reservations orders and projects the queue once, and
 * each action is then checked and rewritten by reserve against the projection of the rows ahead of
 * it. remove replays the queue with and without a row to find dependents it must drop.
 */
package org.solteren.sim

/**
 * Plans queued purchases against the world projected from the queue rows that run ahead of them.
 */
object PurchasePlans {
    /**
     * Lower numbers run earlier: Recover is 0, Repair is 1, and 2 marks any non-maintenance
     * action, which is never moved.
     */
    private fun maintenancePriority(action: Action): Int = when (action) {
        is Action.Recover -> 0
        is Action.Repair -> 1
        else -> 2
    }

    /**
     * Moves each live recovery or repair ahead of the earliest live row for the same owner
     * that it outranks.
     */
    fun maintenanceOrder(items: List<QueueItem>): List<QueueItem> {
        // With fewer than two rows nothing can move, so the input list itself is returned.
        if (items.size < 2) return items
        // The mutable copy is made only on the first move, so an input that needs no reordering
        // comes back as the same list instance.
        var ordered: MutableList<QueueItem>? = null
        for (item in items) {
            val priority = maintenancePriority(item.action)
            val owner = queueOwner(item.action)
            if (item.status == "STALE" || priority == 2 || owner == null) continue
            // Each row is searched in the list as already reordered, so earlier moves count when
            // placing later rows.
            val current = ordered ?: items
            val from = current.indexOfFirst { it.id == item.id }
            var to = -1
            // Finds the earliest live row of the same owner that this row outranks; e.g. for
            // [Upgrade(7), Repair(7)] the Repair (1) outranks the Upgrade (2) at index 0, so
            // from=1, to=0 and it moves to the front.
            for ((index, candidate) in current.withIndex()) {
                if (candidate.status != "STALE" &&
                    queueOwner(candidate.action) == owner &&
                    maintenancePriority(candidate.action) > priority
                ) {
                    to = index
                    break
                }
            }
            // Rows only ever move forward; if the first outranked row already sits behind this
            // one, nothing changes.
            if (to in 0 until from) {
                val mutable = ordered ?: items.toMutableList().also { ordered = it }
                // Removing before inserting is sound because to < from, so removal does not shift
                // index to.
                mutable.removeAt(from)
                mutable.add(to, item)
            }
        }
        return ordered ?: items
    }

    /**
     * Maintenance goes before the first live row for the same owner that it outranks;
     * everything else is appended.
     */
    fun insertionIndex(action: Action, items: List<QueueItem>): Int {
        val priority = maintenancePriority(action)
        val owner = queueOwner(action)
        // Actions with no owner, and anything that is not maintenance, go at the end of the queue.
        if (priority == 2 || owner == null) return items.size
        // Uses the same rule as maintenanceOrder; e.g. a Recover for a tower whose Repair is
        // already queued lands just before that Repair.
        val afterPrerequisite = items.indexOfFirst { item ->
            item.status != "STALE" &&
                queueOwner(item.action) == owner &&
                maintenancePriority(item.action) > priority
        }
        return if (afterPrerequisite >= 0) afterPrerequisite else items.size
    }

    /** The world as it would be once the given live queue rows have been bought. */
    fun projectedWorld(w: WorldState, items: List<QueueItem> = w.queue): WorldState {
        // v is threaded through the loop, so each row is quoted against the world left by the rows
        // before it.
        var v = w
        for (item in items) {
            if (item.status == "STALE") continue
            val a = item.action
            val q = EconomySystem.quote(a, v)
            // Rows quoted stale, or rejected for any reason other than waiting, leave the world
            // untouched; waiting rows are still applied, so later rows are priced as if they went
            // through.
            if (q.stale || (q.rejection != null && !q.waiting)) continue
            // Tower purchases rebuild the tower through EconomySystem.reshape with the quoted
            // cost; Recover sets hp to 60 percent of maxHp by integer division, e.g. maxHp 250
            // gives 150.
            v = when (a) {
                is Action.LearnSkill -> change(v, a.id) { t ->
                    EconomySystem.reshape(
                        t,
                        t.copy(skills = (t.skills + a.nodeId).sorted()),
                        v,
                        0,
                        q.cost,
                    )
                }

                is Action.Upgrade -> change(v, a.id) { t ->
                    EconomySystem.reshape(
                        t,
                        t.copy(tier = t.tier + 1),
                        v,
                        0,
                        q.cost,
                    )
                }

                is Action.Specialize -> change(v, a.id) { t ->
                    val added = if (t.branch != null &&
                        (TowerEvolution.evolved(t.branch) || !TowerEvolution.evolved(a.branch))
                    ) 0L else q.cost
                    EconomySystem.reshape(t, t.copy(branch = a.branch), v, 0, added)
                }

                is Action.FitArmor -> change(v, a.id) { t ->
                    EconomySystem.reshape(t, TowerArmor.advance(t), v, 0, q.cost)
                }

                is Action.TrainTower -> change(v, a.id) { t ->
                    EconomySystem.reshape(
                        t,
                        if (a.track == TrainingTrack.POWER) t.copy(powerTraining = t.powerTraining + 1)
                        else t.copy(armorTraining = t.armorTraining + 1),
                        v,
                        0,
                        q.cost,
                    )
                }

                is Action.TrainHero -> {
                    // hp keeps its share of the new maximum, e.g. 30 of 60 with a new max of 80
                    // gives 40; a downed hero stays at 0, a living one never drops below 1, and
                    // coercing the old max to at least 1 prevents division by zero.
                    val h = v.hero
                    val stats = Catalog.heroStats(v.growth, training = h.training + 1)
                    v.copy(
                        hero = h.copy(
                            training = h.training + 1,
                            maxHp = stats.maxHp,
                            hp = if (h.hp <= 0) 0 else (h.hp.toLong() * stats.maxHp
                                / h.maxHp.coerceAtLeast(1)).coerceAtLeast(1L).toInt(),
                        ),
                    )
                }

                is Action.Place -> {
                    // The placed tower takes the queue row's id, so later rows that name that id
                    // act on the projected tower.
                    val st = Catalog.stats(a.family, growth = v.growth)
                    v.copy(towers = v.towers + TowerState(
                        id = item.id,
                        cell = a.cell,
                        family = a.family,
                        hp = st.maxHp,
                        maxHp = st.maxHp,
                        salvageBasis = Catalog.towers.getValue(a.family).price,
                        targeting = v.targetingDefaults.targeting,
                        targetPriorities = v.targetingDefaults.priorities,
                    ))
                }

                is Action.DeployHero -> {
                    // Deploying restores hp to full for the hero's current training rank.
                    val stats = Catalog.heroStats(v.growth, training = v.hero.training)
                    v.copy(
                        hero = v.hero.copy(
                            deployed = true,
                            everDeployed = true,
                            cell = a.cell,
                            maxHp = stats.maxHp,
                            hp = stats.maxHp,
                        ),
                    )
                }

                is Action.Repair -> if (a.id == 0L) {
                    // A Repair with id 0 targets the objective rather than a tower.
                    v.copy(objectiveHp = 500, objectiveRepair = null)
                } else {
                    change(v, a.id) { t -> t.copy(hp = t.maxHp, hostileDamageDebt = 0) }
                }

                is Action.Recover -> change(v, a.id) { t ->
                    t.copy(hp = t.maxHp * 60 / 100, recoveryRemaining = 0)
                }

                else -> v
            }
        }
        return v
    }

    /**
     * Replaces the tower with a matching id; if no tower matches, the world comes back with an
     * equal tower list.
     */
    private fun change(w: WorldState, id: Long, f: (TowerState) -> TowerState) =
        w.copy(towers = w.towers.map { if (it.id == id) f(it) else it })

    /**
     * Orders and projects the whole queue on every call, so callers with several actions use
     * reservations.
     */
    fun reservation(action: Action, w: WorldState): PurchaseReservation? =
        reservations(listOf(action), w)[action]

    /** Orders and projects the queue once for all of the given actions. */
    fun reservations(actions: List<Action>, w: WorldState): Map<Action, PurchaseReservation?> {
        val ordered = maintenanceOrder(w.queue)
        val projected = projectedWorld(w, ordered)
        return actions.associateWith { action -> reservation(action, w, ordered, projected) }
    }

    /**
     * Returns null when the action cannot be queued; otherwise returns the action rewritten to the
     * projected state, together with its quote.
     */
    private fun reservation(
        a: Action,
        w: WorldState,
        ordered: List<QueueItem>,
        projected: WorldState,
    ): PurchaseReservation? {
        // Withhold rows that could not be queued anyway.
        if (!isPurchase(a) || a is Action.ResetSkills ||
            w.queue.size >= 30
        ) return null
        // A wrecked tower only takes purchases once its recovery is queued.
        val target = entityId(a)
        // A Recover is exempt from the wreck check, since it is the purchase that opens the wreck.
        val opens = a is Action.Recover
        if (!opens && target != null && w.towers.any {
                it.id == target && it.wreck && w.queue.none { item ->
                    item.status != "STALE" && item.action == Action.Recover(target)
                }
            }
        ) return null
        // Project only the part of the queue that runs before this purchase.
        val insertion = insertionIndex(a, ordered)
        // A Recover is priced against the present world; an action appended at the end reuses the
        // full projection, and any other action recomputes the projection from the rows ahead of
        // its insertion point.
        val current = when {
            opens -> w
            insertion == ordered.size -> projected
            else -> projectedWorld(w, ordered.take(insertion))
        }
        val action = reserve(a, w, current)
            ?: return null
        val queuedActions = w.queue
            .filter { it.status != "STALE" }
            .map(QueueItem::action)
        // The duplicate check runs after reserve has rewritten the action, so it compares the
        // rewritten expectations with live rows.
        if (action in queuedActions) return null
        // The quote uses the same world that reserve checked against.
        return PurchaseReservation(action, EconomySystem.quote(action, current))
    }

    /**
     * An unknown id returns the queue unchanged; otherwise the result follows maintenance order
     * and not the original order.
     */
    fun remove(w: WorldState, id: Long): List<QueueItem> {
        val removed = w.queue.firstOrNull { it.id == id } ?: return w.queue
        val removedOwner = QueueDependencies.owner(removed)
        val ordered = maintenanceOrder(w.queue)
        // kept is the surviving timeline; before is the original timeline, which still includes
        // the removed row.
        val kept = ArrayList<QueueItem>(ordered.size)
        val before = ArrayList<QueueItem>(ordered.size)
        var changed = false
        for (item in ordered) {
            if (item.id == id) {
                before += item
                changed = true
                continue
            }
            // oldWorld and newWorld are the worlds just before this row, with and without the
            // removed row.
            val oldWorld = projectedWorld(w, before)
            val newWorld = projectedWorld(w, kept)
            // Only live rows after the removed row that share its owner can be dropped.
            val affected = changed &&
                queueOwner(item.action) == removedOwner &&
                item.status != "STALE"
            val skill = item.action as? Action.LearnSkill
            val oldTower = removedOwner?.let { owner -> oldWorld.towers.firstOrNull { it.id == owner } }
            val newTower = removedOwner?.let { owner -> newWorld.towers.firstOrNull { it.id == owner } }
            val reconciled = if (
                affected &&
                skill != null &&
                oldTower != null &&
                newTower != null &&
                skill.expectedSkills == oldTower.skills
            ) {
                // The removed predecessor no longer runs; move only this direct dependency
                // to the surviving timeline.
                item.copy(action = skill.copy(expectedSkills = newTower.skills))
            } else {
                item
            }
            // The original row is tested against the old world and the reconciled row against the
            // new world, so only rows that the removal itself breaks count as stale.
            val becameStale = !EconomySystem.quote(item.action, oldWorld).stale &&
                EconomySystem.quote(reconciled.action, newWorld).stale
            val gateBroken = !skillGateFailed(item, oldWorld) && skillGateFailed(item, newWorld)
            // Unaffected rows are always kept. Removing a Recover drops every affected row;
            // otherwise an affected row is dropped only when it became stale or lost its skill
            // gate.
            if (!affected || removed.action !is Action.Recover && !becameStale && !gateBroken) kept += reconciled
            // before records the original row, so oldWorld keeps replaying the unchanged timeline.
            before += item
        }
        // Rows that were dropped are also missing from newWorld when later rows are tested.
        return kept
    }

    /**
     * A row fails its gate when the tower's tier is below the node's tier or a parent skill is
     * missing; non-skill rows, missing towers and unknown nodes never fail.
     */
    private fun skillGateFailed(item: QueueItem, world: WorldState): Boolean {
        val a = item.action as? Action.LearnSkill ?: return false
        val tower = world.towers.firstOrNull { it.id == a.id } ?: return false
        val node = TowerSkills.nodes[a.nodeId] ?: return false
        return tower.tier < node.tier || TowerSkills.parents(node, tower.family)
            .any { it !in tower.skills }
    }

    fun next(action: Action, w: WorldState): Action? =
        reservation(action, w)?.action

    /** The price a displayed queue row has once those ahead of it have been bought. */
    fun quote(item: QueueItem, w: WorldState): Quote {
        // A row that is not in the queue is priced against the current world.
        val ordered = maintenanceOrder(w.queue)
        val position = ordered.indexOfFirst { it.id == item.id }
        val projected = if (position >= 0) projectedWorld(w, ordered.take(position)) else w
        return EconomySystem.quote(item.action, projected)
    }

    /**
     * w is the current world and v the projection. An expectation is accepted if it matches either
     * world, then rewritten to the projected value; e.g. an Upgrade at tier 1, where a queued
     * upgrade already projects tier 2, comes back with tier 2. Other actions are refused when an
     * equal live row exists.
     */
    private fun reserve(a: Action, w: WorldState, v: WorldState): Action? {
        val queued = w.queue.filter { it.status != "STALE" }.map { it.action }
        return when (a) {
            is Action.LearnSkill -> {
                val tower = w.towers.firstOrNull { it.id == a.id } ?: return null
                val reserved = v.towers.firstOrNull { it.id == a.id } ?: return null
                val node = TowerSkills.nodes[a.nodeId] ?: return null
                if (a.family != tower.family ||
                    a.expectedSkills !in listOf(tower.skills, reserved.skills)
                ) return null
                if (reserved.tier < node.tier || TowerSkills.parents(node, reserved.family)
                        .any { it !in reserved.skills }
                ) return null
                a.copy(expectedSkills = reserved.skills)
            }
            is Action.Upgrade -> {
                val tower = w.towers.firstOrNull { it.id == a.id } ?: return null
                // Unlike the current-world lookup, the projected lookup has no null fallback.
                val reserved = v.towers.first { it.id == a.id }
                if (a.family != tower.family ||
                    (a.tier != tower.tier || a.branch != tower.branch) &&
                    (a.tier != reserved.tier || a.branch != reserved.branch) ||
                    reserved.tier >= TowerEvolution.MAX_TIER
                ) null
                else a.copy(tier = reserved.tier, branch = reserved.branch)
            }
            is Action.Specialize -> {
                val tower = w.towers.firstOrNull { it.id == a.id } ?: return null
                val reserved = v.towers.first { it.id == a.id }
                // Choosing the branch the tower will already have after queued rows is refused.
                if (a.family != tower.family ||
                    (a.tier != tower.tier || a.oldBranch != tower.branch) &&
                    (a.tier != reserved.tier || a.oldBranch != reserved.branch) ||
                    a.branch == reserved.branch
                ) null
                else a.copy(tier = reserved.tier, oldBranch = reserved.branch)
            }
            is Action.FitArmor -> {
                val tower = w.towers.firstOrNull { it.id == a.id } ?: return null
                val reserved = v.towers.first { it.id == a.id }
                // level is the projected armor level, and the row is refused once it reaches
                // MAX_LEVEL.
                val level = TowerArmor.level(reserved)
                if (a.expectedLevel !in listOf(TowerArmor.level(tower), level) ||
                    level >= TowerArmor.MAX_LEVEL
                ) null
                else a.copy(expectedLevel = level)
            }
            is Action.TrainHero ->
                if (a.expectedRank !in listOf(w.hero.training, v.hero.training) ||
                    v.hero.training >= HeroTraining.MAX_RANK
                ) null
                else a.copy(expectedRank = v.hero.training)
            is Action.TrainTower -> {
                val tower = w.towers.firstOrNull { it.id == a.id } ?: return null
                val reserved = v.towers.first { it.id == a.id }
                // rank is the projected mastery rank, and the row is refused once it reaches
                // MAX_RANK.
                val rank = TowerMastery.rank(reserved)
                if (a.expectedRank !in listOf(TowerMastery.rank(tower), rank) ||
                    rank >= TowerMastery.MAX_RANK
                ) null
                else a.copy(expectedRank = rank)
            }
            in queued -> null
            else -> a
        }
    }
}
