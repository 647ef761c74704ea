/*
 * Runs a defense as a series of immutable WorldState values held in one mutable field. pump sorts
 * incoming commands and checks each one for run, duplicate id and sequence. It then quotes the
 * command through ActionQuotes and applies it, and each accepted command raises the revision by
 * one. processQueuedPurchases spends credits on queued rows after automatic repairs and collects
 * completions, which callers drain with takeQueueCompletions. step advances one tick through a
 * fixed chain of stages, each reading the world the previous stage returned.
 */
package org.solteren.sim

import java.util.UUID

/**
 * Runs one defense: applies commands in sequence order, steps the world one tick at a time and
 * buys queued purchases. The world is immutable, so every snapshot is the current value.
 */
class GameEngine private constructor(world: WorldState) {
    var world: WorldState = world
        private set
    /**
     * Filled by processQueuedPurchases and autoRepair and drained by takeQueueCompletions; it
     * lives outside the world, so an engine built by restore starts with it empty.
     */
    private val completions = mutableListOf<QueueCompletion>()

    companion object {
        // Progress per second for Mara; hero() divides it by TICKS_PER_SECOND each tick and
        // carries the remainder, the same scheme enemies use.
        const val HERO_SPEED = 1_100
        // Compared against squared distances, so it is squared where it is used.
        const val CONTACT_RANGE = 512L
        // Ticks an enemy waits after a contact hit before it can hit Mara again.
        const val CONTACT_TICKS = 30
        // Multiplied by wave counts in finish to give the commander, Mara and Citadel XP of the
        // result.
        const val XP_PER_WAVE = 10L

        // Growth levels are computed from profile XP once here and frozen into the world, so the
        // run uses the levels it started with. Starting credits come from the scenario when one is
        // set, otherwise from START_CREDITS.
        fun create(config: RunConfig, profile: ProfileState): GameEngine {
            SpecialMissions.validate(config)
            val growth = FrozenGrowth(
                BalanceV1.level(profile.commanderXp), BalanceV1.level(profile.maraXp),
                BalanceV1.level(profile.citadelXp), config.doctrine,
            )
            // The shell's placeholder plan only lets the world supply mapId and stage; the copy
            // below replaces it with the real first wave plan.
            val shell = WorldState(UUID.randomUUID().toString(), config, growth, nextPlan = WavePlan(1, 0, emptyList(), ""))
            return GameEngine(shell.copy(
                credits = config.scenarioId?.let { SpecialMissions.get(it).credits } ?: BalanceV1.START_CREDITS,
                hero = HeroState(maxHp = Catalog.heroMax(growth)),
                nextPlan = DefenseWaves.plan(config, 1, Maps.get(shell.mapId), shell.stage),
            ))
        }

        // No validation happens here; the saved world is taken as it is.
        fun restore(world: WorldState): GameEngine = GameEngine(world)
    }

    fun snapshot(): WorldState = world

    fun effectiveSpeed(): Int = WavePacing.effective(world)

    /**
     * The list is copied before clearing, so each completion reaches a caller once.
     */
    fun takeQueueCompletions(): List<QueueCompletion> = completions.toList().also { completions.clear() }

    /**
     * Commands are applied one at a time in comparator order, each against the world the previous
     * one left. Results come back in that sorted order, not in submission order.
     */
    fun pump(commands: List<CommandEnvelope>): List<CommandResult> =
        commands.sortedWith(CommandSequenceComparator()).map(::command)

    /**
     * Checks run in order: run id, duplicate id, sequence, quote rejection, credits, price limits
     * and then apply. A refused command changes neither inputSequence nor recentCommandIds, so it
     * can be resent with the same id and sequence. Example: with 100 credits and a cost of 130 the
     * reply is "Need 30 more credits".
     */
    private fun command(c: CommandEnvelope): CommandResult {
        val w = world
        fun refuse(reason: String) = CommandResult(c.id, false, reason)
        if (c.expectedRunId != w.runId) return refuse("This command belongs to another defense")
        if (c.id in w.recentCommandIds) return refuse("Command already applied")
        // The sequence must be strictly greater than the last accepted one, so an equal sequence
        // is refused as well.
        if (c.sequence <= w.inputSequence) return refuse("Command is out of date")
        val q = ActionQuotes.quote(c.action, w)
        q.rejection?.let { return refuse(it) }
        if (q.cost > w.credits) return refuse("Need ${q.cost - w.credits} more credits")
        // Limits carry the price the player saw; a higher cost or a lower refund now refuses the
        // command rather than charging the new price.
        c.limits?.let { if (q.cost > it.maxCost || q.refund < it.minRefund) return refuse("Price changed; review and try again") }
        val next = apply(c.action, w, q) ?: return refuse(refusal(c.action))
        // Only the last 128 accepted ids are remembered, so duplicate detection reaches back that
        // far and no further.
        world = next.copy(
            revision = w.revision + 1, inputSequence = c.sequence,
            recentCommandIds = (w.recentCommandIds + c.id).takeLast(128),
        )
        return CommandResult(c.id, true, "", q.cost)
    }

    /**
     * Gives the text for a command whose quote passed but whose apply returned null.
     */
    private fun refusal(a: Action): String = when (a) {
        is Action.SetSpeed -> "Unknown speed"
        is Action.SetAutomation -> "Automation values are out of range"
        Action.LeaveCamp -> "The camp opens after a completed stage"
        is Action.Enqueue -> "Already queued or fully planned"
        else -> "Plan no longer queued"
    }

    /** The world after [a] is paid for and applied, or null when it cannot apply now. */
    private fun apply(a: Action, w0: WorldState, q: Quote, rowId: Long? = null): WorldState? {
        // For actions isPurchase selects, the cost is taken before the action branch runs, with
        // credits floored at zero and spent raised by the full cost; every branch below sees the
        // paid world.
        val w = if (isPurchase(a)) w0.copy(credits = (w0.credits - q.cost).coerceAtLeast(0), spent = w0.spent + q.cost) else w0
        return when (a) {
            is Action.Place -> {
                val st = Catalog.stats(a.family, growth = w.growth)
                // A purchase from the queue passes its row id, so the tower takes that id. nextId
                // only grows: with nextId 10, row 7 leaves it at 10, and row 12 raises it to 13.
                val id = rowId ?: w.nextId
                w.copy(
                    nextId = maxOf(w.nextId, id + 1),
                    towers = w.towers + TowerState(
                        id = id, cell = a.cell, family = a.family, hp = st.maxHp, maxHp = st.maxHp,
                        salvageBasis = q.cost, targeting = w.targetingDefaults.targeting,
                        targetPriorities = w.targetingDefaults.priorities, downtime = 2 * TICKS_PER_SECOND,
                    ),
                    citadelEver = w.citadelEver || a.family == "citadel",
                    combat = w.combat.copy(towersBuilt = w.combat.towersBuilt + 1),
                )
            }
            is Action.DeployHero -> {
                // Deploying always restores full HP at current growth and training and clears any
                // movement, followed by three seconds of downtime.
                val stats = Catalog.heroStats(w.growth, training = w.hero.training)
                w.copy(hero = w.hero.copy(
                    everDeployed = true, deployed = true, cell = a.cell, next = null, progress = 0, destination = null,
                    hp = stats.maxHp, maxHp = stats.maxHp, downtime = 3 * TICKS_PER_SECOND, attackRemaining = 0,
                ))
            }
            is Action.MoveHero -> w.copy(hero = w.hero.copy(destination = a.cell))
            // Only sets a flag; hero() turns it into the brace window on Mara's next tick.
            Action.Brace -> w.copy(hero = w.hero.copy(pendingBrace = true))
            is Action.TrainHero -> {
                val h = w.hero
                // Current HP is scaled to the new maximum. Example: 300 of 600 with a new maximum
                // of 700 gives 350. A fallen Mara stays at 0, and a living one is kept between 1
                // and the new maximum; the old maximum is floored at 1 to avoid dividing by zero.
                val stats = Catalog.heroStats(w.growth, training = h.training + 1)
                w.copy(hero = h.copy(
                    training = h.training + 1, maxHp = stats.maxHp, downtime = 2 * TICKS_PER_SECOND,
                    hp = if (h.hp <= 0) 0 else (h.hp.toLong() * stats.maxHp / h.maxHp.coerceAtLeast(1)).coerceIn(1L, stats.maxHp.toLong()).toInt(),
                ))
            }
            is Action.Upgrade -> tower(w, a.id) { EconomySystem.transformed(it, it.family, it.tier + 1, it.branch, w, 2 * TICKS_PER_SECOND, q.cost) }
            is Action.Specialize -> tower(w, a.id) {
                // Only a first specialization or the step to an evolved branch adds to the salvage basis.
                val added = if (it.branch != null && (TowerEvolution.evolved(it.branch) || !TowerEvolution.evolved(a.branch))) 0L else q.cost
                // Specializing keeps the tier and costs three seconds of downtime.
                EconomySystem.transformed(it, it.family, it.tier, a.branch, w, 3 * TICKS_PER_SECOND, added)
            }
            is Action.LearnSkill -> tower(w, a.id) {
                // Skills are kept sorted, so the list's order does not depend on the order they
                // were learned in.
                EconomySystem.reshape(it, it.copy(skills = (it.skills + a.nodeId).sorted()), w, 2 * TICKS_PER_SECOND, q.cost)
            }
            is Action.ResetSkills -> tower(w, a.id) { EconomySystem.reshape(it, it.copy(skills = emptyList()), w, 3 * TICKS_PER_SECOND, 0) }
            is Action.FitArmor -> tower(w, a.id) { EconomySystem.reshape(it, TowerArmor.advance(it), w, 2 * TICKS_PER_SECOND, q.cost) }
                ?.let { it.copy(combat = it.combat.copy(armorPackages = it.combat.armorPackages + 1)) }
            is Action.TrainTower -> tower(w, a.id) {
                // Any track other than POWER raises armor training.
                val trained = if (a.track == TrainingTrack.POWER) it.copy(powerTraining = it.powerTraining + 1) else it.copy(armorTraining = it.armorTraining + 1)
                EconomySystem.reshape(it, trained, w, 2 * TICKS_PER_SECOND, q.cost)
            }
            is Action.Repair -> if (a.id == 0L) w.copy(objectiveRepair = RepairJob(BalanceV1.REPAIR_TICKS, BalanceV1.REPAIR_TICKS, 500 - w.objectiveHp))
            else tower(w, a.id) { it.copy(repair = RepairJob(BalanceV1.REPAIR_TICKS, BalanceV1.REPAIR_TICKS, it.maxHp - it.hp)) }
            is Action.Recover -> tower(w, a.id) { it.copy(recoveryRemaining = BalanceV1.RECOVERY_TICKS, recoveryDismissed = false) }
            is Action.Salvage -> w.copy(
                towers = w.towers.filter { it.id != a.id },
                credits = (w.credits + q.refund).coerceAtMost(1_000_000_000_000L),
            )
            is Action.SetRepairThreshold -> tower(w, a.id) { it.copy(autoRepairPercent = a.percent) }
            is Action.SetTargeting -> tower(w, a.id) { it.copy(targeting = a.targeting, targetPriorities = a.priorities) }
                ?.copy(targetingDefaults = TargetPolicy(a.targeting, a.priorities))
            is Action.PlaceCarried -> if (a.id == -1L) w.copy(hero = w.hero.copy(cell = a.cell, next = null, progress = 0, destination = null))
            else tower(w, a.id) { it.copy(cell = a.cell) }
            is Action.Enqueue -> {
                // Refused unless PurchasePlans gives a reservation that can be queued. The stored
                // action is the reserved one, which may differ from the submitted action.
                val reserved = PurchasePlans.reservation(a.action, w)?.takeIf { it.canEnqueue } ?: return null
                val queue = w.queue.toMutableList()
                // The row id comes from nextId; processQueuedPurchases later passes it to apply as
                // rowId.
                queue.add(PurchasePlans.insertionIndex(reserved.action, queue), QueueItem(w.nextId, reserved.action))
                w.copy(queue = queue, nextId = w.nextId + 1)
            }
            is Action.LaunchWave -> launch(ActionQuotes.launchState(w, a.resume), true)
            is Action.Resume -> if (a.all) PausePolicy.play(w) else PausePolicy.resumeHome(w)
            is Action.SetPause -> w.copy(pauseReasons = (if (a.paused) w.pauseReasons + a.reason else w.pauseReasons - a.reason)
                .distinct().sortedWith(PauseReasonOrdinalComparator()))
            is Action.SetSpeed -> if (a.halfUnits in GameSpeeds.halfUnits) w.copy(speedHalfUnits = a.halfUnits) else null
            is Action.SetAutomation -> if (valid(a.options)) w.copy(automation = a.options) else null
            is Action.MoveQueue -> {
                // The target index is clamped against the last index taken before removeAt, which
                // equals the size after removal, so a large offset appends the row. Example: four
                // rows, index 1 and offset 5 give 3, and the row becomes last.
                val index = w.queue.indexOfFirst { it.id == a.id }.takeIf { it >= 0 } ?: return null
                val queue = w.queue.toMutableList()
                queue.add((index + a.offset).coerceIn(0, queue.lastIndex), queue.removeAt(index))
                w.copy(queue = queue)
            }
            is Action.MoveQueueBefore -> moveBefore(w, listOf(a.id), a.before)
            is Action.MoveQueueGroupBefore -> moveBefore(w, (listOf(a.id) + a.ids).distinct(), a.before)
            is Action.RemoveQueue -> {
                // Dropping a Recover row marks its tower dismissed, so processQueuedPurchases does
                // not queue that recovery again on its own.
                val removed = w.queue.firstOrNull { it.id == a.id } ?: return null
                val dismissed = (removed.action as? Action.Recover)?.id
                w.copy(queue = PurchasePlans.remove(w, a.id), towers = w.towers.map { if (it.id == dismissed) it.copy(recoveryDismissed = true) else it })
            }
            is Action.PrioritizeQueue -> {
                // Collects the row and all its ancestors through graph.parents. The needed set
                // stops revisits, so shared parents are counted once and the recursion ends. The
                // collected rows move to the front in graph order, and the rest keep their queue
                // order.
                val graph = QueueDependencies.graph(w)
                if (graph.items.none { it.id == a.id }) return null
                val needed = mutableSetOf<Long>()
                fun need(id: Long) { if (needed.add(id)) graph.parents(id).forEach(::need) }
                need(a.id)
                val first = graph.items.filter { it.id in needed }
                w.copy(queue = first + w.queue.filter { it.id !in needed })
            }
            Action.ContinueEndless -> w.copy(config = w.config.copy(mode = Mode.ENDLESS))
            Action.Abandon -> finish(w, Phase.ABANDONED, null)
            // Allowed only from STAGE_COMPLETE. It moves to stage 1 and bumps stageToken, pays
            // camp supplies, lifts every tower and a deployed Mara off the board, and plans the
            // next wave on the basalt map.
            Action.LeaveCamp -> if (w.phase != Phase.STAGE_COMPLETE) null else w.copy(
                stage = 1, stageToken = w.stageToken + 1, phase = Phase.PREPARATION,
                credits = w.credits + EconomySystem.CAMP_SUPPLIES,
                towers = w.towers.map { it.copy(cell = null) },
                hero = if (w.hero.deployed) w.hero.copy(cell = null, next = null, progress = 0, destination = null) else w.hero,
                nextPlan = DefenseWaves.plan(w.config, w.lastLaunchedWave + 1, Maps.get("basalt"), 1),
            )
            is Action.Convert -> null
        }
    }

    /**
     * A missing id makes the whole action return null, and the command is then refused; f runs on
     * the matching tower only.
     */
    private fun tower(w: WorldState, id: Long, f: (TowerState) -> TowerState): WorldState? {
        if (w.towers.none { it.id == id }) return null
        return w.copy(towers = w.towers.map { if (it.id == id) f(it) else it })
    }

    /**
     * Moved rows keep their queue order, not the order of ids. The move is refused when before is
     * one of the moved rows or is not in the queue. Example: queue 1,2,3,4 with ids 3,1 before 2
     * becomes 1,3,2,4.
     */
    private fun moveBefore(w: WorldState, ids: List<Long>, before: Long?): WorldState? {
        val moving = w.queue.filter { it.id in ids }
        if (moving.isEmpty() || before in ids) return null
        val rest = w.queue.filter { it.id !in ids }
        val index = if (before == null) rest.size else rest.indexOfFirst { it.id == before }.takeIf { it >= 0 } ?: return null
        return w.copy(queue = rest.take(index) + moving + rest.drop(index))
    }

    /**
     * The repair threshold must be exactly 30, 50 or 70; a null early-destroyed percent means the
     * enemy-count rule is used instead.
     */
    private fun valid(o: AutomationOptions) = o.earlyThreshold in 0..10 && o.dangerTiles in 1..5 &&
        o.repairThreshold in listOf(30, 50, 70) && o.repairBudget in 0..10_000L && o.reserve in 0..10_000L &&
        (o.earlyDestroyedPercent == null || o.earlyDestroyedPercent in 10..100)

    /** Starts the next wave; an early call pays the bonus for the time left on the schedule. */
    private fun launch(w: WorldState, early: Boolean): WorldState {
        // Only an early call pays the bonus. The new wave records the current tick as its launch
        // tick, which schedule later times from, and the plan for the wave after it is drawn at
        // once.
        val bonus = if (early) ActionQuotes.earlyBonus(w) else 0L
        val index = w.lastLaunchedWave + 1
        return w.copy(
            phase = Phase.ACTIVE,
            credits = (w.credits + bonus).coerceAtMost(1_000_000_000_000L),
            waves = w.waves + WaveRuntime(w.nextPlan, w.tick, destroyed = 0),
            lastLaunchedWave = index,
            nextPlan = DefenseWaves.plan(w.config, index + 1, Maps.get(w.mapId), w.stage),
        )
    }

    /**
     * XP is waves times XP_PER_WAVE. Example: 7 completed waves give the commander 70, and Mara
     * and the Citadel earn only for the waves they were counted in.
     */
    private fun finish(w: WorldState, phase: Phase, cause: DefeatCause?): WorldState = w.copy(
        phase = phase,
        result = RunResult(
            w.runId, phase, w.mapId, w.config.mode, w.config.maze, w.config.difficulty, w.completedWaves, w.tick,
            w.lostTowers, w.leaks, w.completedWaves * XP_PER_WAVE, w.maraWaves * XP_PER_WAVE, w.citadelWaves * XP_PER_WAVE,
            w.stage, cause, w.config, w.combat.copy(complete = true), w.config.scenarioId,
        ),
    )

    /** Buys queued rows in priority order as credits allow, after automatic repairs. */
    fun processQueuedPurchases() {
        // Nothing is bought once the run is terminal or waiting in the camp.
        val start = world
        if (start.terminal || start.phase == Phase.STAGE_COMPLETE) return
        var w = autoRepair(start)
        // Recovery rows are added for placed wrecks that are idle, not dismissed and not already
        // queued, and only while the queue holds fewer than 30 rows.
        if (w.automation.recoveryEnabled) w.towers.filter {
            it.wreck && it.recoveryRemaining == 0 && !it.recoveryDismissed && it.cell != null &&
                w.queue.none { row -> row.action == Action.Recover(it.id) }
        }.forEach { wreck ->
            if (w.queue.size < 30) w = w.copy(queue = w.queue + QueueItem(w.nextId, Action.Recover(wreck.id)), nextId = w.nextId + 1)
        }
        // Once one row cannot be afforded, every later row also waits, so a cheaper row never buys
        // ahead of a dearer row with higher priority.
        var saving = false
        for (item in PurchasePlans.maintenanceOrder(w.queue)) {
            // Each quote reads the running world, so earlier purchases in this pass have already
            // lowered the credits.
            val q = ActionQuotes.quote(item.action, w)
            val marked = when {
                // A row that builds on an earlier row still in the queue waits for it, as the queue's projection does.
                q.stale -> if (PurchasePlans.quote(item, w).stale) item.copy(status = "STALE", reason = q.rejection.orEmpty())
                    else item.copy(status = "WAITING", reason = "Waits for an earlier purchase")
                q.rejection != null -> item.copy(status = "WAITING", reason = q.rejection)
                saving || q.cost > w.credits -> { saving = true; item.copy(status = "WAITING", reason = "Saving credits for this purchase") }
                else -> null
            }
            // The queue is rewritten only when a row's status or reason actually changes. This
            // keeps w equal to start when nothing happens, so the revision is not bumped.
            if (marked != null) {
                if (marked != item) w = w.copy(queue = w.queue.map { if (it.id == item.id) marked else it })
                continue
            }
            // The row is taken out before apply, and its id becomes the new entity's id. When
            // apply returns null, w is not reassigned and the row stays queued.
            w = apply(item.action, w.copy(queue = w.queue.filter { it.id != item.id }), q, item.id) ?: continue
            // Cell and family are read from the world after apply, so a newly placed tower is
            // found.
            completions += QueueCompletion(item, false, cellOf(item.action, w), familyOf(item.action, w), q.cost)
        }
        // The revision rises by one per pass, and only when the pass changed something.
        if (w != start) world = w.copy(revision = start.revision + 1)
    }

    private fun cellOf(a: Action, w: WorldState): Cell? = when (a) {
        is Action.Place -> a.cell
        is Action.DeployHero -> a.cell
        else -> w.towers.firstOrNull { it.id == entityId(a) }?.cell
    }

    private fun familyOf(a: Action, w: WorldState): String? = when (a) {
        is Action.Place -> a.family
        is Action.TrainHero, is Action.DeployHero -> "mara"
        else -> w.towers.firstOrNull { it.id == entityId(a) }?.family
    }

    /** Repairs defenses below their threshold, within the reserve and the per-wave repair budget. */
    private fun autoRepair(start: WorldState): WorldState {
        // Towers are visited in the order TowerHpRatioThenIdComparator gives, so when credits or
        // budget run short that order decides which ones are repaired.
        var w = start
        val o = w.automation
        fun repair(id: Long, cell: Cell?, family: String?) {
            val action = Action.Repair(id)
            val q = ActionQuotes.quote(action, w)
            // A repair must leave the reserve untouched and fit the per-wave budget. Example: with
            // 300 credits, a reserve of 200 and a cost of 120 the repair is skipped. waves()
            // resets repairSpent.
            if (q.rejection != null || q.cost > w.credits - o.reserve || w.repairSpent + q.cost > o.repairBudget) return
            // These repairs are marked automatic in their completion, with a row id of 0.
            w = apply(action, w, q)!!.copy(repairSpent = w.repairSpent + q.cost)
            completions += QueueCompletion(QueueItem(0, action), true, cell, family, q.cost)
        }
        for (t in w.towers.sortedWith(TowerHpRatioThenIdComparator(TowerHpRatioComparator()))) {
            // A percent of -1 means never, and 0 means follow the global threshold only while
            // repair is enabled. Example: 40 of 100 HP at 50 percent gives 4000 < 5000, so the
            // tower is repaired.
            val percent = when (t.autoRepairPercent) { -1 -> continue; 0 -> if (o.repairEnabled) o.repairThreshold else continue; else -> t.autoRepairPercent }
            if (t.cell != null && !t.wreck && t.hp * 100L < t.maxHp * percent.toLong()) repair(t.id, t.cell, t.family)
        }
        val objective = Maps.get(w.mapId).objective
        // The relay is measured against 500 full HP, so at a threshold of 50 it is repaired below
        // 250.
        if (o.repairEnabled && objective != null && w.objectiveHp * 100L < 500L * o.repairThreshold) repair(0, objective, null)
        return w
    }

    /** Advances the defense by one tick. */
    fun step() {
        val start = world
        // Ticks run only while the phase is ACTIVE, the run is not terminal and nothing has
        // stopped it; every tick raises the revision once.
        if (start.terminal || start.phase != Phase.ACTIVE || start.stopped) return
        val map = Maps.get(start.mapId)
        var w = start.copy(tick = start.tick + 1, revision = start.revision + 1)
        w = schedule(w)
        // The route field is built after schedule and from the current occupied cells, and the
        // same field is shared by spawn, enemies, towers and danger in this tick.
        val route = RoutePlanner.field(map, RoutePlanner.occupied(w), w.config.maze)
        w = spawn(w, map, route)
        w = support(w)
        w = enemies(w, map, route)
        w = siege(w, map)
        w = maintenance(w)
        w = towers(w, route)
        w = hero(w)
        w = waves(w)
        w = danger(w, map, route)
        world = outcome(w, map)
    }

    /**
     * Calls the next wave when the schedule runs out, or early when automation allows it. Danger
     * that only slows the game does not hold the schedule; a held big wave waits for the player.
     */
    private fun schedule(w: WorldState): WorldState {
        val next = w.lastLaunchedWave + 1
        val o = w.automation
        val judged = if (o.dangerResponse == DangerResponse.SLOW) w.copy(acknowledgedDanger = w.dangerKeys) else w
        // No launch goes past the wave limit, while a held big wave is next, or while
        // launchRejection objects.
        if (next > w.waveLimit || (o.holdBigWaves && Endgame.bigWave(next)) || ActionQuotes.launchRejection(judged, next) != null) return w
        // With no wave on record the next one launches at once.
        val last = w.waves.lastOrNull() ?: return launch(w, false)
        if (w.tick - last.launchTick >= BalanceV1.SCHEDULE_TICKS) return launch(w, false)
        if (!o.earlyEnabled || ActionQuotes.automaticLaunchRejection(w, next) != null) return w
        // Counts live enemies plus the spawns every unfinished wave has yet to release.
        val remaining = w.enemies.size + w.waves.filter { !it.completed }.sumOf { it.plan.spawns.size - it.cursor }
        // A chosen share of the last wave replaces the enemy count.
        val ready = o.earlyDestroyedPercent?.let { percent -> (last.destroyed ?: 0) * 100 >= percent * last.plan.spawns.size } ?: (remaining <= o.earlyThreshold)
        // Example: at 60 percent, a last wave of 20 spawns is ready once 12 are destroyed, because
        // 1200 >= 1200.
        return if (ready) launch(w, true) else w
    }

    /**
     * Each wave releases every spawn whose offset from its launch tick has arrived, until the live
     * and new enemies reach MAX_ENEMIES. Spawns held back by the cap stay at the cursor for a
     * later tick.
     */
    private fun spawn(w: WorldState, map: MapDefinition, route: RouteField): WorldState {
        var nextId = w.nextId
        val spawned = mutableListOf<EnemyState>()
        val waves = w.waves.map { wave ->
            var cursor = wave.cursor
            while (cursor < wave.plan.spawns.size && w.enemies.size + spawned.size < BalanceV1.MAX_ENEMIES &&
                wave.launchTick + wave.plan.spawns[cursor].offset <= w.tick
            ) {
                val spec = wave.plan.spawns[cursor]
                // The entry index wraps around the map's entries, so any value picks a valid
                // entry.
                val entry = map.entries[spec.entry % map.entries.size]
                // Enemy ids come from the same nextId counter as towers and queue rows.
                spawned += EnemyState(nextId++, spec.role, wave.plan.index, entry, route.next(entry), hp = spec.stats.hp, stats = spec.stats)
                cursor++
            }
            if (cursor == wave.cursor) wave else wave.copy(cursor = cursor)
        }
        // When nothing spawned, the world is returned as it was, waves included.
        return if (spawned.isEmpty()) w else w.copy(nextId = nextId, waves = waves, enemies = w.enemies + spawned)
    }

    /** Menders heal, raiders recover; wardens and bearers act where armor and speed are read. */
    private fun support(w: WorldState): WorldState {
        // A mender on cooldown only counts down. A ready one heals up to three damaged allies in
        // range, chosen in id order, by 4 percent of their maximum and at least 1. Example: a
        // maximum of 250 heals 10. Heals from several menders add up and are capped at the
        // maximum.
        val healed = mutableMapOf<Long, Int>()
        val timers = mutableMapOf<Long, Int>()
        for (mender in w.enemies.filter { it.role == "mender" }) {
            if (mender.attackRemaining > 0) { timers[mender.id] = mender.attackRemaining - 1; continue }
            w.enemies.filter { it.id != mender.id && it.hp < it.stats.hp && SupportEnemies.inRange(mender, it) }
                .sortedWith(EnemyIdComparator()).take(3)
                .forEach { healed[it.id] = (healed[it.id] ?: 0) + maxOf(1, it.stats.hp * 4 / 100) }
            timers[mender.id] = SupportEnemies.HEAL_INTERVAL - 1
        }
        return w.copy(enemies = w.enemies.map { e ->
            val hp = (e.hp + (healed[e.id] ?: 0)).coerceAtMost(e.stats.hp)
            // Every enemy passes through EnemyTraits.recover, whether healed or not.
            EnemyTraits.recover(e.copy(hp = hp, attackRemaining = timers[e.id] ?: e.attackRemaining), w.tick)
        })
    }

    /**
     * A warded enemy gains WARD_ARMOR in damage(); a warden never wards itself.
     */
    private fun warded(e: EnemyState, all: List<EnemyState>) =
        all.any { it.id != e.id && it.role == "warden" && SupportEnemies.inRange(it, e) }

    /** Moves every enemy along the route field; an enemy reaching the exit leaks through the gate. */
    private fun enemies(w: WorldState, map: MapDefinition, route: RouteField): WorldState {
        // Enemies winding up hold still. Speed is per second and reduced by an active slow: 600 at
        // 25 percent gives 450. The remainder of total over TICKS_PER_SECOND carries to the next
        // tick, so no speed is lost to rounding.
        var gate = w.gateHp
        var leaks = w.leaks
        val moved = mutableListOf<EnemyState>()
        for (e in w.enemies) {
            if (e.windup > 0) { moved += e; continue }
            val bearer = w.enemies.any { it.id != e.id && it.role == "bearer" && SupportEnemies.inRange(it, e) }
            var speed = EnemyTraits.speed(e, w.tick, bearer)
            if (w.tick < e.slowUntil) speed = speed * (100 - e.slowPercent) / 100
            val total = speed + e.movementRemainder
            var progress = e.progress + total / TICKS_PER_SECOND
            var cell = e.cell
            var next = e.next ?: route.next(cell)
            // One tick can cross several tiles, each step taking the next cell from the route
            // field.
            while (next != null && progress >= TILE) { progress -= TILE; cell = next; next = route.next(cell) }
            // An enemy that reaches the exit is removed and counted as a leak, and it damages the
            // gate; the gate is floored at 0 afterwards.
            if (cell == map.exit) { gate -= e.stats.gateDamage; leaks++; continue }
            // At the end of the route, progress is reset to 0.
            moved += e.copy(cell = cell, next = next, progress = if (next == null) 0 else progress, movementRemainder = total % TICKS_PER_SECOND)
        }
        return w.copy(enemies = moved, gateHp = gate.coerceAtLeast(0), leaks = leaks)
    }

    /** Siege engines and sappers wind up and strike towers, the relay or Mara within reach. */
    private fun siege(start: WorldState, map: MapDefinition): WorldState {
        // Structural enemies are listed from the starting world but re-read from w, so each one
        // sees the results of the strikes before it. The target order is the first live tower in
        // reach by the hp-ratio comparator, then the relay as 0, then Mara as -1.
        var w = start
        val comparator = TowerHpRatioThenIdComparator(TowerHpRatioComparator())
        for (id in start.enemies.filter { EnemyTraits.structural(it.role) }.map { it.id }) {
            val e = w.enemies.first { it.id == id }
            val origin = position(e.cell, e.next, e.progress)
            val reach = EnemyTraits.attackRange(e.role)
            fun near(p: Pair<Int, Int>) = distanceSquared(origin, p) <= reach * reach
            val target: Long? = w.towers.filter { it.cell != null && !it.wreck && !TowerSkills.hiddenFromSiege(it) && near(center(it.cell)) }
                .sortedWith(comparator).firstOrNull()?.id
                ?: map.objective?.takeIf { w.objectiveHp > 0 && near(center(it)) }?.let { 0L }
                ?: w.hero.cell?.takeIf { w.hero.deployed && near(position(it, w.hero.next, w.hero.progress)) }?.let { -1L }
            // A windup counts down on its committed target and strikes it when the windup reaches
            // 1, even if that target is no longer in reach. Cooldown follows the strike, and only
            // an idle enemy with a target starts a new windup.
            val updated = when {
                e.windup > 1 -> e.copy(windup = e.windup - 1, targetId = e.targetId)
                e.windup == 1 -> { w = strike(w, e.targetId, e.stats.siegeDamage); e.copy(windup = 0, attackRemaining = EnemyTraits.cooldown(e.role) - 1) }
                e.attackRemaining > 0 -> e.copy(attackRemaining = e.attackRemaining - 1, targetId = target)
                target != null -> e.copy(targetId = target, windup = EnemyTraits.windup(e.role))
                else -> e.copy(targetId = null)
            }
            w = w.copy(enemies = w.enemies.map { if (it.id == id) updated else it })
        }
        // Contact: every enemy close to Mara hits her once a second.
        val h = w.hero
        val cell = h.cell
        if (h.deployed && cell != null) {
            val at = position(cell, h.next, h.progress)
            var damage = 0
            w = w.copy(enemies = w.enemies.map { e ->
                when {
                    e.contactRemaining > 0 -> e.copy(contactRemaining = e.contactRemaining - 1)
                    distanceSquared(at, e) <= CONTACT_RANGE * CONTACT_RANGE -> { damage += maxOf(1, e.stats.siegeDamage / 4); e.copy(contactRemaining = CONTACT_TICKS) }
                    else -> e
                }
            })
            if (damage > 0) w = strike(w, -1L, damage)
        }
        return w
    }

    /** Siege damage to a tower (id > 0), the relay (0) or Mara (-1). */
    private fun strike(w: WorldState, target: Long?, raw: Int): WorldState = when {
        target == null -> w
        target == 0L -> w.copy(objectiveHp = (w.objectiveHp - raw).coerceAtLeast(0))
        target == -1L -> {
            val h = w.hero
            if (!h.deployed || h.cell == null) w else {
                // A brace halves the damage with a minimum of 1: 9 becomes 4 and 1 stays 1.
                val damage = if (w.tick < h.braceUntil) maxOf(1, raw / 2) else raw
                val hp = h.hp - damage
                // At zero HP Mara leaves the board and can redeploy after REDEPLOY_TICKS.
                w.copy(hero = if (hp > 0) h.copy(hp = hp, lastDamageTick = w.tick)
                else h.copy(deployed = false, cell = null, next = null, progress = 0, destination = null, hp = 0,
                    lastDamageTick = w.tick, redeployReadyTick = w.tick + BalanceV1.REDEPLOY_TICKS))
            }
        }
        else -> {
            // Wrecks and towers off the board take no damage.
            val t = w.towers.firstOrNull { it.id == target && it.cell != null && !it.wreck }
            if (t == null) w else {
                var damage = TowerProgression.incoming(t, TowerSkills.incoming(t, TowerArmor.incoming(t, raw)))
                // Example: 15 damage under the aura becomes 13, because 1350 / 100 is truncated.
                if (aura(w, t)) damage = maxOf(1, damage * 90 / 100)
                val hp = (t.hp - damage).coerceAtLeast(0)
                // A tower brought to 0 HP is lost through TowerProgression.lose, with its repair
                // cancelled. Otherwise hostileDamageDebt grows but never exceeds the missing HP:
                // with 200 maximum, 150 left and a debt of 30 plus 60, the debt is held to 50.
                val hit = if (hp == 0) TowerProgression.lose(t, 75).copy(hp = 0, repair = null, downtime = 0, hostileDamageDebt = 0, neglectTicks = 0)
                else TowerProgression.resilient(t, damage, w.completedWaves)
                    .copy(hp = hp, hostileDamageDebt = (t.hostileDamageDebt + damage).coerceAtMost(t.maxHp - hp))
                // Each tower brought to 0 HP adds one lost tower.
                w.copy(towers = w.towers.map { if (it.id == t.id) hit else it }, lostTowers = w.lostTowers + if (hp == 0) 1 else 0)
            }
        }
    }

    /** A live Citadel at level 3 shields towers within two tiles from a tenth of siege damage. */
    private fun aura(w: WorldState, t: TowerState): Boolean = w.growth.citadelLevel >= 3 && t.family != "citadel" &&
        w.towers.any { it.family == "citadel" && !it.wreck && it.cell != null && t.cell!!.distance2(it.cell) <= 4 }

    /** Repair jobs, wreck recovery, downtime and neglect. */
    private fun maintenance(w: WorldState): WorldState {
        var repaired = 0L
        val towers = w.towers.map { t0 ->
            var t = t0
            // Healing first pays off hostileDamageDebt, and the debt is then clamped to the HP
            // still missing.
            t.repair?.let { job ->
                val (next, heal) = advance(job)
                val hp = (t.hp + heal).coerceAtMost(t.maxHp)
                val settled = minOf(heal, t.hostileDamageDebt)
                repaired += hp - t.hp
                t = TowerProgression.resilient(t, settled, w.completedWaves).copy(
                    hp = hp, repair = next, hostileDamageDebt = (t.hostileDamageDebt - settled).coerceIn(0, t.maxHp - hp),
                )
            }
            // Recovery counts down and, on its last tick, brings the tower back at 60 percent HP
            // (at least 1) with two seconds of downtime and no debt. Downtime only counts down on
            // ticks with no recovery running.
            if (t.recoveryRemaining > 0) t = if (t.recoveryRemaining > 1) t.copy(recoveryRemaining = t.recoveryRemaining - 1)
            else t.copy(recoveryRemaining = 0, hp = maxOf(1, t.maxHp * 60 / 100), downtime = 2 * TICKS_PER_SECOND, hostileDamageDebt = 0)
            else if (t.downtime > 0) t = t.copy(downtime = t.downtime - 1)
            // Neglect is applied only to placed towers that are not wrecks.
            if (t.cell != null && !t.wreck) TowerProgression.neglect(t) else t
        }
        // The relay job heals the objective up to 500, and the job clears itself once it finishes.
        val relay = w.objectiveRepair?.let(::advance)
        return w.copy(
            towers = towers, objectiveHp = (w.objectiveHp + (relay?.second ?: 0)).coerceAtMost(500), objectiveRepair = relay?.first,
            combat = w.combat.copy(repairedHp = BattleRecord.add(w.combat.repairedHp, repaired)),
        )
    }

    /** One tick of a repair job: the job left (null once done) and the HP it heals now. */
    private fun advance(job: RepairJob): Pair<RepairJob?, Int> {
        // Heal is the budget's share of elapsed ticks minus what was already healed, so rounding
        // never loses HP. Example: a budget of 10 over 3 ticks heals 3, 3 and then 4.
        val remaining = job.remaining - 1
        val heal = (job.budget.toLong() * (job.total - remaining) / job.total).toInt() - job.healed
        return (if (remaining > 0) job.copy(remaining = remaining, healed = job.healed + heal) else null) to heal
    }

    /**
     * A null tower marks Mara's hits, which credit no tower.
     */
    private class Hit(val tower: Long?, val family: String, val damage: Int)

    /** Every ready tower fires at the enemy its targeting policy ranks first. */
    private fun towers(start: WorldState, route: RouteField): WorldState {
        /**
         * Towers act in id order and are re-read from w, because earlier shots change the world.
         * Placed towers fire when they are not wrecks, not recovering, not in downtime and not
         * cooling down.
         */
        var w = start
        for (id in start.towers.sortedWith(TowerIdComparator()).map { it.id }) {
            val t = w.towers.first { it.id == id }
            if (t.cell == null || t.wreck || t.recoveryRemaining > 0 || t.downtime > 0) continue
            if (t.attackRemaining > 0) {
                w = w.copy(towers = w.towers.map { if (it.id == id) it.copy(attackRemaining = t.attackRemaining - 1) else it })
                continue
            }
            val stats = Catalog.stats(t, w.growth)
            val source = center(t.cell)
            val range = stats.range.toLong()
            val minimum = stats.minimum.toLong()
            val policy = TargetPolicy(t.targeting, t.targetPriorities)
            // Targets must lie inside the ring between the minimum range and the full range.
            val candidates = w.enemies.filter {
                val d = distanceSquared(source, it)
                d <= range * range && d >= minimum * minimum
            }
            if (candidates.isEmpty()) continue
            // Route distance in progress units, less the progress already made toward the next
            // cell; smaller means closer to the exit, so FIRST prefers small values.
            fun ahead(e: EnemyState) = route.distance(e.cell).toLong() * TILE - (if (e.next != null) e.progress else 0)
            // The policy's rank decides first, the targeting mode breaks ties, and enemy id
            // settles any ties left.
            val order = compareBy<EnemyState> { policy.rank(it) }.let { base ->
                when (t.targeting) {
                    Targeting.FIRST -> base.thenBy(::ahead)
                    Targeting.LAST -> base.thenByDescending(::ahead)
                    Targeting.STRONGEST -> base.thenByDescending { it.hp }.thenBy(::ahead)
                    Targeting.SIEGE -> base.thenBy { if (EnemyTraits.structural(it.role)) 0 else 1 }.thenBy(::ahead)
                    Targeting.SUPPORT -> base.thenBy { if (EnemyTraits.support(it.role)) 0 else 1 }.thenBy(::ahead)
                }
            }.then(EnemyIdComparator())
            val primary = candidates.sortedWith(order).first()
            val hits = mutableListOf(primary to 100)
            // Piercing adds the enemies behind the primary on its line, each hit at the percent
            // for its position.
            if (stats.pierce > 0) LinePiercing.targets(source, primary, w.enemies, stats.range, stats.pierce).drop(1)
                .forEachIndexed { index, hitId -> w.enemies.firstOrNull { it.id == hitId }?.let { hits += it to LinePiercing.damagePercent(index + 1) } }
            // A chain jumps from the last hit to the nearest enemy not yet hit within chainRange,
            // at 60 percent, up to chainCount minus 1 times, and stops early when no enemy is
            // left.
            if (stats.arc) {
                var from = primary
                repeat(stats.chainCount - 1) {
                    val jump = w.enemies.filter { e -> hits.none { it.first.id == e.id } && distanceSquared(from, e) <= stats.chainRange.toLong() * stats.chainRange }
                        .minWithOrNull(compareBy<EnemyState> { distanceSquared(from, it) }.then(EnemyIdComparator())) ?: return@repeat
                    hits += jump to 60
                    from = jump
                }
            }
            // Splash hits every enemy not already hit within splash distance of the primary, at
            // full damage.
            if (stats.splash > 0) w.enemies.filter { e -> hits.none { it.first.id == e.id } && distanceSquared(primary, e) <= stats.splash.toLong() * stats.splash }
                .forEach { hits += it to 100 }
            // Critical towers reload half again as slowly; the timer counts the ticks between shots.
            val interval = if (t.critical) stats.interval * 3 / 2 else stats.interval
            w = w.copy(towers = w.towers.map { if (it.id == id) it.copy(attackRemaining = interval - 1) else it })
            hits.forEachIndexed { index, (enemy, percent) ->
                // Armor bypass lands on the primary hit only; splash and chain hits meet full armor.
                val bypass = if (index == 0 || stats.pierce > 0) stats.ignoreArmor else 0
                // Each hit deals its percent of base damage with a minimum of 1: 40 at 60 percent
                // gives 24. Slow is applied with every hit.
                w = damage(w, enemy.id, Hit(id, t.family, maxOf(1, stats.damage * percent / 100)), bypass, stats.slow, stats.slowTicks)
            }
        }
        return w
    }

    /** Applies one hit; a killed enemy pays its reward and XP to its killer and assistants. */
    private fun damage(w: WorldState, enemyId: Long, hit: Hit, bypass: Int, slow: Int = 0, slowTicks: Int = 0): WorldState {
        // An enemy already killed earlier in the same volley is skipped.
        val e = w.enemies.firstOrNull { it.id == enemyId } ?: return w
        val armor = e.stats.armor + if (warded(e, w.enemies)) SupportEnemies.WARD_ARMOR else 0
        // Armor is cut by the bypass percent. Example: 24 damage against armor 10 with a bypass of
        // 50 deals 19. The result is at least 1 and at most the remaining HP.
        val dealt = maxOf(1, hit.damage - armor * (100 - bypass) / 100).coerceAtMost(e.hp)
        val hp = e.hp - dealt
        // Up to the 16 most recent distinct towers are kept; Mara is never added.
        val contributors = if (hit.tower == null || hit.tower in e.contributors) e.contributors else (e.contributors + hit.tower).takeLast(16)
        val combat = w.combat.copy(damageByFamily = BattleRecord.merge(w.combat.damageByFamily, mapOf(hit.family to dealt.toLong())))
        val towers = if (hit.tower == null) w.towers else w.towers.map { if (it.id == hit.tower) it.copy(damageDealt = it.damageDealt + dealt) else it }
        if (hp > 0) {
            val slowed = if (slow > 0) EnemyTraits.slowed(e, slow, slowTicks, w.tick) else e
            return w.copy(towers = towers, combat = combat,
                enemies = w.enemies.map { if (it.id == e.id) slowed.copy(hp = hp, contributors = contributors, lastHitTick = w.tick) else it })
        }
        // A kill pays the reward with credits capped. The killer gets 3 XP and every other
        // contributor 1. The wave's destroyed count rises, which schedule reads for early
        // launches.
        return w.copy(
            enemies = w.enemies.filter { it.id != e.id },
            credits = (w.credits + e.stats.reward).coerceAtMost(1_000_000_000_000L),
            towers = towers.map {
                when {
                    it.id == hit.tower -> it.copy(kills = it.kills + 1, combatXp = (it.combatXp + 3).coerceAtMost(1_000_000_000L))
                    it.id in contributors -> it.copy(combatXp = (it.combatXp + 1).coerceAtMost(1_000_000_000L))
                    else -> it
                }
            },
            waves = w.waves.map { if (it.plan.index == e.wave) it.copy(destroyed = (it.destroyed ?: 0) + 1) else it },
            combat = combat.copy(
                kills = combat.kills + 1, killsByFamily = BattleRecord.merge(combat.killsByFamily, mapOf(hit.family to 1L)),
                bosses = combat.bosses + if (e.stats.boss) 1 else 0, siegeKills = combat.siegeKills + if (EnemyTraits.structural(e.role)) 1 else 0,
            ),
        )
    }

    /** Mara walks toward her destination, fires within two tiles, braces and recovers. */
    private fun hero(start: WorldState): WorldState {
        // Brace is consumed even during downtime, giving six seconds of braced damage and a
        // sixty-second ability cooldown. Downtime ends the tick before any movement or attack.
        var w = start
        var h = w.hero
        val cell0 = h.cell
        if (!h.deployed || cell0 == null) return w
        if (h.pendingBrace) h = h.copy(pendingBrace = false, braceUntil = w.tick + 6 * TICKS_PER_SECOND, abilityReadyTick = w.tick + 60 * TICKS_PER_SECOND)
        if (h.downtime > 0) return w.copy(hero = h.copy(downtime = h.downtime - 1))
        h.destination?.let { goal ->
            val field = RoutePlanner.heroRoute(w, goal)
            var cell = cell0
            var next = h.next ?: field.next(cell)
            val total = HERO_SPEED + h.movementRemainder
            var progress = h.progress + total / TICKS_PER_SECOND
            // An unreachable goal stops movement; an arrival or a stop clears the destination and
            // the movement remainder.
            if (field.distance(cell) < 0) next = null
            while (next != null && progress >= TILE) { progress -= TILE; cell = next; next = field.next(cell) }
            h = if (next == null) h.copy(cell = cell, next = null, progress = 0, destination = null, movementRemainder = 0)
            else h.copy(cell = cell, next = next, progress = progress, movementRemainder = total % TICKS_PER_SECOND)
        }
        val moving = h.next != null
        // Stats depend on whether Mara is still moving after this tick's step.
        val stats = Catalog.heroStats(w.growth, moving, h.training)
        if (h.attackRemaining > 0) h = h.copy(attackRemaining = h.attackRemaining - 1)
        else {
            // Mara aims at the nearest enemy in range, with the lower id winning ties.
            val at = position(h.cell!!, h.next, h.progress)
            val target = w.enemies.filter { distanceSquared(at, it) <= stats.range.toLong() * stats.range }
                .minWithOrNull(compareBy<EnemyState> { distanceSquared(at, it) }.then(EnemyIdComparator()))
            if (target != null) {
                h = h.copy(attackRemaining = stats.interval - 1, lastAttackTick = w.tick, lastAttackTarget = target.id)
                w = damage(w.copy(hero = h), target.id, Hit(null, "mara", stats.damage), 0)
                // The hero is re-read because damage() rebuilt the world from the copy carrying h.
                h = w.hero
            }
        }
        return w.copy(hero = HeroTraining.recover(h, w.enemies, w.tick))
    }

    /** Marks waves whose spawns are out and whose enemies are gone as completed. */
    private fun waves(w: WorldState): WorldState {
        // A wave completes once all its spawns are out and none of its enemies remain.
        var completed = 0
        val waves = w.waves.map { wave ->
            if (!wave.completed && wave.cursor == wave.plan.spawns.size && w.enemies.none { it.wave == wave.plan.index }) {
                completed++; wave.copy(completed = true)
            } else wave
        }
        if (completed == 0) return w
        val last = waves.last()
        val mara = w.hero.deployed && w.hero.cell != null
        val citadel = w.towers.any { it.family == "citadel" && !it.wreck && it.cell != null }
        // Completed waves are dropped except the newest, which schedule still times from.
        // repairSpent resets here, which makes the auto-repair budget per wave. Mara and the
        // Citadel are credited only when present now.
        return w.copy(
            waves = waves.filter { !it.completed || it === last },
            completedWaves = w.completedWaves + completed,
            maraWaves = w.maraWaves + if (mara) completed else 0,
            citadelWaves = w.citadelWaves + if (citadel) completed else 0,
            repairSpent = 0,
        )
    }

    /** Danger keys, the danger pause, pacing and the big-wave warning. */
    private fun danger(w: WorldState, map: MapDefinition, route: RouteField): WorldState {
        val o = w.automation
        // An enemy counts as near when its route distance to the exit lies from 0 to dangerTiles;
        // negative distances are ignored.
        val near = w.enemies.any { route.distance(it.cell) in 0..o.dangerTiles }
        val keys = if (!o.dangerEnabled) emptyList() else buildList {
            // The relay is in danger below half of 500 HP or while any siege enemy targets it; the
            // gate is in danger at 10 HP or less.
            if (o.gateDanger && map.objective != null && (w.objectiveHp * 2 < 500 || w.enemies.any { it.targetId == 0L })) add("relay")
            if (o.gateDanger && w.gateHp * 2 <= 20) add("gate")
            if (o.criticalSafety) w.towers.filter { it.cell != null && it.critical }.sortedWith(TowerIdComparator()).forEach { add("tower:${it.id}") }
            if (near) add("near")
        }
        // Acknowledgments for cleared keys are dropped, so danger that returns counts as fresh
        // again.
        val acknowledged = w.acknowledgedDanger.filter { it in keys }
        val fresh = keys.filter { it !in acknowledged }
        // With no fresh keys the previous message stays while any key remains and is cleared once
        // none do; otherwise the first fresh key in this order names the message.
        val message = when {
            fresh.isEmpty() -> w.dangerMessage.takeIf { keys.isNotEmpty() }.orEmpty()
            "relay" in fresh -> "Relay at risk"
            "gate" in fresh -> "Gate at risk"
            fresh.any { it.startsWith("tower:") } -> "Defense critical"
            else -> "Enemy near gate"
        }
        // The danger pause is added once, only under the PAUSE response and only for fresh keys.
        val pause = fresh.isNotEmpty() && o.dangerResponse == DangerResponse.PAUSE && PauseReason.DANGER !in w.pauseReasons
        return w.copy(
            dangerKeys = keys, acknowledgedDanger = acknowledged, dangerMessage = message,
            pauseReasons = if (pause) (w.pauseReasons + PauseReason.DANGER).sortedWith(PauseReasonOrdinalComparator()) else w.pauseReasons,
            paceThreatened = near,
            warnedBigWave = Endgame.upcomingBigWave(w.nextPlan.index, w.waveLimit) ?: w.warnedBigWave,
        )
    }

    /** Defeat at a lost gate or relay, victory or stage completion once the last wave is cleared. */
    private fun outcome(w: WorldState, map: MapDefinition): WorldState {
        val gate = w.gateHp <= 0
        val relay = map.objective != null && w.objectiveHp <= 0
        // Losing the gate and the relay on the same tick is reported as BOTH.
        if (gate || relay) return finish(w, Phase.DEFEAT, if (gate && relay) DefeatCause.BOTH else if (gate) DefeatCause.GATE else DefeatCause.RELAY)
        // Victory or stage completion waits until every wave is launched, no enemy remains and
        // every wave is completed.
        if (w.lastLaunchedWave < w.waveLimit || w.enemies.isNotEmpty() || w.waves.any { !it.completed }) return w
        // Finishing stage 0 of an expedition opens the camp and empties the queue; LeaveCamp moves
        // on to stage 1, and finishing that stage ends in victory.
        return if (w.config.mode == Mode.EXPEDITION && w.stage == 0) w.copy(phase = Phase.STAGE_COMPLETE, queue = emptyList())
        else finish(w, Phase.VICTORY, null)
    }
}
