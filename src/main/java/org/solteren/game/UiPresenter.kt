/*
 * Turns simulation state (worlds, run results, towers, queued purchases and actions) into display
 * text and small UI decisions, keeping no state of its own. Taps flow through selectCell and
 * chooseFamily into a Selection. action() turns that Selection into an Action, and preview()
 * prices it with ActionQuotes and PurchasePlans. Queue descriptions replay earlier queue items
 * with PurchasePlans.projectedWorld, so each item is described against the world those items would
 * leave. Tick counts are divided by 30 for seconds, fixed-point ranges by 1024, and decimals use
 * Locale.ROOT so they always print with a dot.
 */
package org.solteren.game

import java.util.Locale
import org.solteren.sim.Action
import org.solteren.sim.ActionLimits
import org.solteren.sim.ActionQuotes
import org.solteren.sim.Catalog
import org.solteren.sim.Cell
import org.solteren.sim.DefeatCause
import org.solteren.sim.Difficulty
import org.solteren.sim.EconomySystem
import org.solteren.sim.FrozenGrowth
import org.solteren.sim.Maps
import org.solteren.sim.Mode
import org.solteren.sim.PauseReason
import org.solteren.sim.Phase
import org.solteren.sim.PurchasePlans
import org.solteren.sim.PurchaseReservation
import org.solteren.sim.QueueItem
import org.solteren.sim.Quote
import org.solteren.sim.RunConfig
import org.solteren.sim.RunResult
import org.solteren.sim.SkillNode
import org.solteren.sim.TargetPolicy
import org.solteren.sim.TargetPriority
import org.solteren.sim.Targeting
import org.solteren.sim.TowerArmor
import org.solteren.sim.TowerEvolution
import org.solteren.sim.TowerMastery
import org.solteren.sim.TowerProgression
import org.solteren.sim.TowerSkills
import org.solteren.sim.TowerState
import org.solteren.sim.TowerStats
import org.solteren.sim.TrainingTrack
import org.solteren.sim.WorldState
import org.solteren.sim.entityId
import org.solteren.sim.isPurchase

object UiPresenter {
    /**
     * The config stored on the result wins. Otherwise the live world's config is used, but only
     * when that world has the same runId, so a world from a different run never supplies the
     * retry. Null when neither applies.
     */
    fun retryConfig(result: RunResult, world: WorldState?): RunConfig? =
        result.retryConfig ?: world?.takeIf { it.runId == result.runId }?.config

    /**
     * Integer division drops partial seconds. Example: 3725 ticks → 124 seconds → "2m 4s".
     */
    fun duration(ticks: Long): String {
        val seconds = ticks / 30
        return "${seconds / 60}m ${seconds % 60}s"
    }

    /**
     * Outcomes other than victory or defeat get the neutral title, and a defeat with no recorded
     * cause gets a generic one.
     */
    fun resultTitle(result: RunResult): String = when (result.outcome) {
        Phase.VICTORY -> "Defense secured"
        Phase.DEFEAT -> when (result.defeatCause) {
            DefeatCause.BOTH -> "Gate and relay lost"
            DefeatCause.RELAY -> "Relay destroyed"
            DefeatCause.GATE -> "Gate breached"
            null -> "Defense lost"
        }
        else -> "Defense ended"
    }

    /**
     * Carried and HeroMove keep their mode and only move the cell, so tapping a tile while
     * carrying never selects what stands on it. Otherwise the first match wins: a tower on the
     * cell, the deployed hero there, the map objective, then a Build keeping its family on the new
     * cell, else Ground. Example: tapping a tower during Build selects the tower and drops the
     * build.
     */
    fun selectCell(selection: Selection, cell: Cell, w: WorldState): Selection = when (selection) {
        is Selection.Carried -> selection.copy(cell = cell)
        is Selection.HeroMove -> selection.copy(cell = cell)
        else -> w.towers.firstOrNull { it.cell == cell }
            ?.let { Selection.Tower(it.id) }
            ?: if (w.hero.deployed && w.hero.cell == cell) Selection.Hero
            else if (Maps.get(w.mapId).objective == cell) Selection.Objective
            else if (selection is Selection.Build) selection.copy(cell = cell)
            else Selection.Ground(cell)
    }

    /**
     * A cell is kept only when coming from Ground or Build, so picking or switching a family after
     * tapping a tile keeps that tile. Any other selection gives a Build with a null cell.
     */
    fun chooseFamily(family: String, selection: Selection = Selection.None): Selection.Build =
        Selection.Build(family, (selection as? Selection.Ground)?.cell ?: (selection as? Selection.Build)?.cell)

    /**
     * Only Place and PlaceCarried get a preview here. DeployHero and MoveHero built by action()
     * return null, as does everything while a request is pending.
     */
    fun directPlacement(selection: Selection, w: WorldState, pending: Boolean): ActionPreview? {
        if (pending) return null
        val action = action(selection, w) ?: return null
        return if (action is Action.PlaceCarried || action is Action.Place) preview(action, w) else null
    }

    /**
     * Sheets listed here count as holding the menu pause themselves; callers pass the result as
     * the ownsMenu flag of callReason.
     */
    fun ownsMenu(sheet: Sheet): Boolean = sheet in listOf(
        Sheet.TARGETING, Sheet.MISSIONS, Sheet.MISSION, Sheet.MENU, Sheet.END,
        Sheet.PROGRESS, Sheet.RECORDS, Sheet.RESULT, Sheet.HELP, Sheet.GUIDE, Sheet.ABOUT
    )

    /**
     * Builds a comparison key from the targeted tower: id, family, tier, branch, skills, armor
     * level, wreck flag and mastery rank. If two keys differ, the tower changed in one of these
     * fields. Null for actions with no entity id, for id 0 (the objective, as actionName treats
     * Repair), or when no tower has that id.
     */
    fun actionTarget(action: Action, w: WorldState): List<Any?>? {
        val id = entityId(action)?.takeIf { it != 0L } ?: return null
        val tower = w.towers.firstOrNull { it.id == id } ?: return null
        return listOf(
            tower.id, tower.family, tower.tier, tower.branch, tower.skills,
            TowerArmor.level(tower), tower.wreck, TowerMastery.rank(tower)
        )
    }

    /**
     * Checks the launch state ActionQuotes derives for a manual call (the true flag) instead of
     * the raw world.
     */
    fun manualCallReason(w: WorldState, ownsMenu: Boolean = false): String? =
        callReason(ActionQuotes.launchState(w, true), ownsMenu)

    /**
     * When the open sheet owns the menu, MENU is removed from a copy's pause reasons first, so the
     * menu used to make the call does not block it. The rejection is asked for the next plan's
     * wave index; null means the call is allowed.
     */
    fun callReason(w: WorldState, ownsMenu: Boolean = false): String? {
        val state = if (ownsMenu) w.copy(pauseReasons = w.pauseReasons - PauseReason.MENU) else w
        return ActionQuotes.launchRejection(state, w.nextPlan.index)
    }

    /**
     * The resume button needs an active, non-terminal run off the home screen with no error. At
     * least one pause must be a user, danger or lifecycle pause, so a pause held only by MENU
     * never shows it.
     */
    fun showResume(s: UiSnapshot): Boolean {
        val w = s.world
        return !s.home && s.error == null && w?.phase == Phase.ACTIVE && !w.terminal &&
            w.pauseReasons.any { it == PauseReason.USER || it == PauseReason.DANGER || it == PauseReason.LIFECYCLE }
    }

    /**
     * Any reason besides MENU means resume. MENU alone gives null, so the pause control does
     * nothing while a menu holds the pause. No reasons means start a user pause. Example: {MENU,
     * USER} resumes.
     */
    fun pauseIntent(w: WorldState): Action? = when {
        w.pauseReasons.any { it != PauseReason.MENU } -> Action.Resume(true)
        w.pauseReasons.contains(PauseReason.MENU) -> null
        else -> Action.SetPause(PauseReason.USER, true)
    }

    /**
     * Each unit truncates by integer division: 1_999_999 → "1M", 12_345 → "12k". Values under
     * 10_000 print in full, so 9_999 stays "9999"; negative values also print unabbreviated.
     */
    fun money(value: Long): String = when {
        value >= 1_000_000_000 -> "${value / 1_000_000_000}G"
        value >= 1_000_000 -> "${value / 1_000_000}M"
        value >= 10_000 -> "${value / 1_000}k"
        else -> value.toString()
    }

    /**
     * Unknown ids, including the hero id, fall to the generic mobile text.
     */
    fun familyRole(id: String): String = when (id) {
        "shredder" -> "Rapid close-range fire; weak against armor."
        "watch" -> "Accurate single-target fire."
        "mortar" -> "Explosive area damage."
        "relay" -> "Slows enemies along the route."
        "pulse" -> "Slows groups with small area impacts."
        "coil" -> "Chains between nearby enemies."
        "lance" -> "Pierces aligned enemies and armor."
        "citadel" -> "Heavy splash defense · starts with 35% siege armor."
        else -> "Mobile defense."
    }

    /**
     * The hero id is not looked up in Catalog.towers, so it is named directly; unknown tower ids
     * become "Defense".
     */
    fun family(id: String): String = if (id == "mara") {
        "Mara"
    } else {
        Catalog.towers[id]?.name ?: "Defense"
    }

    /**
     * The TowerEvolution entry wins; the literal names only cover ids missing from it. Null or
     * unknown ids read "Unspecialized".
     */
    fun branch(id: String?): String = TowerEvolution.options[id]?.name ?: when (id) {
        "breacher" -> "Breacher"
        "scatter" -> "Scatter"
        "marksman" -> "Marksman"
        "repeater" -> "Repeater"
        "frostlink" -> "Frostlink"
        "arclink" -> "Arc"
        else -> "Unspecialized"
    }

    /**
     * Same lookup order as branch(): the catalog role first, then literal fallbacks, then a
     * generic phrase.
     */
    fun branchRole(id: String): String = TowerEvolution.options[id]?.role ?: when (id) {
        "breacher" -> "Smaller blast, heavier armor-bypassing primary hit"
        "scatter" -> "Wider splash, lighter hits"
        "marksman" -> "Long range, heavy single hits, slower fire"
        "repeater" -> "Faster fire, lighter hits, unchanged range"
        "frostlink" -> "Stronger, longer slow, lower damage"
        "arclink" -> "No slow, chains to three, weaker secondary hits"
        else -> "Specialized defense"
    }

    /**
     * Counts enemies on the field plus spawns not yet released by unfinished waves. The clamp
     * stops a cursor past the spawn list from subtracting. Example: 4 on the field and one wave
     * with 10 spawns at cursor 7 gives 4 + 3 = 7.
     */
    fun remainingEnemies(w: WorldState): Int = w.enemies.size + w.waves
        .filter { !it.completed }
        .sumOf { (it.plan.spawns.size - it.cursor).coerceAtLeast(0) }

    /**
     * The first line gives totals, and one detail line follows per unfinished wave. Detail lines
     * match enemies by wave index to plan index, so enemies from completed waves count in the
     * totals but in no detail line.
     */
    fun waveProgress(w: WorldState): String {
        val waves = w.waves.filter { !it.completed }
        val incoming = waves.sumOf { (it.plan.spawns.size - it.cursor).coerceAtLeast(0) }
        val detail = waves.map { wave ->
            val field = w.enemies.count { it.wave == wave.plan.index }
            // Clamped like the totals, since the cursor can pass the spawn list.
            val pending = (wave.plan.spawns.size - wave.cursor).coerceAtLeast(0)
            "Wave ${wave.plan.index} · ${field + pending} left · $field on field · $pending incoming"
        }
        // Detail lines are added after a newline only when some wave is still unfinished.
        return "${remainingEnemies(w)} left · ${w.enemies.size} on field · $incoming incoming" +
            (if (detail.isEmpty()) "" else "\n${detail.joinToString("\n")}")
    }

    /**
     * Fixed-point value shown with two decimals, e.g. 2560 → "2.50".
     */
    private fun rangeNumber(value: Int): String =
        String.format(Locale.ROOT, "%.2f", value.toDouble() / 1024.0)

    /**
     * Shows the current range, plus an arrow to the upgraded range when the reservation can
     * enqueue. The upgraded stats use the reserved action's tier and branch, not the tower's own.
     * So when upgrades are already queued, the arrow points past them. A wreck, a missing
     * reservation or a non-upgrade reservation shows only the current range.
     */
    fun upgradeRange(t: TowerState, w: WorldState): String {
        val current = Catalog.stats(t, w.growth).range
        val reservation = PurchasePlans.reservation(Action.Upgrade(t.id, t.tier, t.family, t.branch), w)
        val reserved = reservation?.action as? Action.Upgrade
        if (t.wreck || reservation == null || !reservation.canEnqueue || reserved == null)
            return "Range ${rangeNumber(current)}"
        // The reserved tier is the tier expected before the upgrade; adding one gives the tier it
        // produces.
        val upgraded = t.copy(tier = reserved.tier + 1, branch = reserved.branch)
        return "Range ${rangeNumber(current)} → ${rangeNumber(Catalog.stats(upgraded, w.growth).range)}"
    }

    /**
     * Compares the same tower with the same growth and only the branch swapped, so the delta comes
     * from the branch alone.
     */
    fun branchDelta(t: TowerState, branch: String, growth: FrozenGrowth): List<String> {
        val before = Catalog.stats(t, growth)
        return statsDelta(before, Catalog.stats(t.copy(branch = branch), growth))
    }

    /**
     * A zero would read "+0", but statsDelta only calls this for values that differ.
     */
    private fun deltaText(value: Int): String = if (value >= 0) "+$value" else value.toString()

    /**
     * Emits one line per changed stat in a fixed order and skips equal stats. Range, splash, chain
     * reach and minimum are divided by 1024; interval and slow duration are divided by 30 for
     * seconds. Both print signed with two decimals. Example: interval 45 → 36 gives "⏱ -0.30s /
     * shot". If nothing changed, the list holds only "Stats unchanged".
     */
    fun statsDelta(before: TowerStats, after: TowerStats): List<String> {
        val out = mutableListOf<String>()
        if (after.damage != before.damage)
            out += "⚔ ${deltaText(after.damage - before.damage)} damage"
        if (after.range != before.range) out += "◎ ${String.format(Locale.ROOT, "%+.2f", (after.range - before.range).toDouble() / 1024.0)} range"
        if (after.interval != before.interval) out += "⏱ ${String.format(Locale.ROOT, "%+.2f", (after.interval - before.interval).toDouble() / 30.0)}s / shot"
        if (after.maxHp != before.maxHp) out += "♡ ${deltaText(after.maxHp - before.maxHp)} HP"
        if (after.ignoreArmor != before.ignoreArmor)
            out += "${deltaText(after.ignoreArmor - before.ignoreArmor)}% armor bypass"
        if (after.slow != before.slow)
            out += "${deltaText(after.slow - before.slow)}% slow"
        // Slow duration is reported only if either side slows, so a tick change on a tower that
        // never slows stays hidden.
        if (after.slowTicks != before.slowTicks && (before.slow > 0 || after.slow > 0))
            out += "${String.format(Locale.ROOT, "%+.2f", (after.slowTicks - before.slowTicks).toDouble() / 30.0)}s slow duration"
        if (after.splash != before.splash)
            out += "${String.format(Locale.ROOT, "%+.2f", (after.splash - before.splash).toDouble() / 1024.0)} blast radius"
        if (after.pierce != before.pierce) out += "Pierce: ${before.pierce} → ${after.pierce} enemies"
        // Chain count and chain reach lines appear only when the after stats chain.
        if (after.chainCount != before.chainCount && after.arc)
            out += "Chain: ${before.chainCount} → ${after.chainCount} enemies"
        if (after.chainRange != before.chainRange && after.arc)
            out += "${String.format(Locale.ROOT, "%+.2f", (after.chainRange - before.chainRange).toDouble() / 1024.0)} chain reach"
        // Turning arc on or off adds a fixed label. When arc turns on and the counts differ, the
        // count line above also appears.
        if (after.arc != before.arc) out += if (after.arc) "Chain: 3 enemies" else "Single target"
        if (after.minimum != before.minimum)
            out += "${String.format(Locale.ROOT, "%+.2f", (after.minimum - before.minimum).toDouble() / 1024.0)} minimum range"
        return out.ifEmpty { listOf("Stats unchanged") }
    }

    /**
     * The root of the branch decides first, so derived branches fall under their root; within the
     * breacher root only close_defense gets different text. With no matching root, the family
     * decides. Families without their own line reuse guide(), which returns an empty string for
     * unknown ids.
     */
    fun matchup(family: String, branch: String? = null): String = when (TowerEvolution.root(branch)) {
        "arclink" -> "Chains to three enemies. Trades slowing for group damage."
        "repeater" -> "Rapid single-target fire against light enemies. Weaker against armor."
        "breacher" -> if (branch == "close_defense")
            "Armor-piercing primary hit; normal splash damage. Can fire at close range."
        else
            "Armor-piercing primary hit; normal splash damage. Cannot fire within one tile."
        "marksman" -> "Heavy single hits with armor penetration. Slower against crowds."
        "frostlink" -> "Stronger slowing buys time for damage towers. Low damage alone."
        "scatter" -> "Wide blasts against packed enemies. Less damage per target."
        else -> when (family) {
            "watch" -> "Single-target fire for isolated light enemies. Weaker against dense crowds and armor."
            "mortar" -> "Blasts clustered enemies. Cannot fire within one tile."
            "relay" -> "Slows enemies so other towers get more shots. Low damage alone."
            "citadel" -> "Long-range splash defense. Costly; protect it from siege fire."
            else -> guide(family)
        }
    }

    /**
     * Runner and raider text switches at wave 8. Unknown roles give an empty string.
     */
    fun enemyTactic(role: String, wave: Int): String = when (role) {
        "sapper" -> "Short-range tower attacker with a visible windup. Use Siege targeting and protect nearby defenses."
        "siege" -> "Stops to attack defenses. Use Siege targeting and repair threatened towers."
        "mender" -> "Heals three allies within 2 tiles every 4s. Use Support targeting or burst damage."
        "bearer" -> "Speeds other allies within 2 tiles by 25%. The aura does not stack. Use Support targeting."
        "warden" -> "Gives other allies within 2 tiles 8 armor. Use Support targeting or armor penetration."
        "plated" -> "Slow, heavily armored engine. Use armor penetration or large single hits."
        "bulwark" -> "Heavy armor. Use hard hits or armor penetration; slowing gives more time."
        "runner" -> if (wave >= 8) "Wounded runners sprint; slowing prevents the sprint." else "Fast gate pressure. Slow them or use rapid fire."
        "raider" -> if (wave >= 8) "Recover health after 3 seconds without a hit. Keep firing or use burst damage." else "Tougher marchers. Keep them under sustained fire."
        "courier" -> "Fast and fragile; each leak costs 3 gate health. Slow it or cover the gate with rapid fire."
        else -> ""
    }

    /**
     * Builds two hero stat sets, the second with the moving flag set, to show the slower fire
     * while moving. Range uses integer division, so any remainder below 1024 is dropped. Intervals
     * show one decimal, e.g. 45 ticks → "1.5s".
     */
    fun heroCombatInfo(w: WorldState): String {
        val ready = Catalog.heroStats(w.growth, training = w.hero.training)
        val moving = Catalog.heroStats(w.growth, true, w.hero.training)
        return "${ready.maxHp} HP · ${ready.damage} damage · ${ready.range / 1024} range\n" +
            "${String.format(Locale.ROOT, "%.1f", ready.interval / 30.0)}s per shot · " +
            "${String.format(Locale.ROOT, "%.1f", moving.interval / 30.0)}s while moving"
    }

    fun guide(family: String): String = when (family) {
        "shredder" -> "Rapid close-range fire. Armor absorbs light hits. Saw adds penetration; Drum adds coverage."
        "watch" -> "Single-target fire. Marksman: longer range, heavier shots, partial armor bypass, slower fire. Repeater: faster, lighter shots; same range."
        "mortar" -> "Splash damage; cannot hit within one tile. Scatter: wider, weaker blast. Breacher: smaller blast, heavier primary hit with armor bypass; other hits use normal damage."
        "relay" -> "Slows enemies with low damage. Frostlink: stronger, longer slow; less damage. Arc: hits three targets instead of slowing; secondary hits are weaker. Not the relay objective."
        "pulse" -> "Small splash impacts slow every victim. Lock strengthens slowing; Echo widens the pulse."
        "coil" -> "Chains to three nearby enemies. Capacitor favors heavy hits; Inductor favors firing rate."
        "lance" -> "Pierces up to three aligned enemies with falling damage and 50% armor bypass. Needle favors armor and reach; Volley favors firing rate."
        "citadel" -> "Starts with 35% siege armor. Stationary splash defense from wave 12. Ten tiers, four evolution paths, then Power or Fortify mastery. One per run; cannot be sold while live. Permanent Citadel level 3 protects nearby towers."
        "mara" -> "Mobile defender from wave 6. Short range; slower fire while moving. Can take contact and siege damage. Profile level 3 unlocks Brace. Redeploy after 180 active seconds for 500 credits."
        else -> ""
    }

    /**
     * A WorldLore foe name wins, then short labels for three ids, else the tower family name
     * (which is "Defense" for unknown ids).
     */
    fun role(id: String): String = WorldLore.foes[id]?.name ?: when (id) {
        "mortar" -> "Splash"
        "relay" -> "Slow"
        "watch" -> "Accurate"
        else -> family(id)
    }

    fun mode(m: Mode): String = when (m) {
        Mode.EXPEDITION -> "Expedition"
        Mode.MISSION -> "Mission"
        Mode.ENDLESS -> "Endless"
    }

    fun difficulty(d: Difficulty): String = when (d) {
        Difficulty.RELAXED -> "Relaxed"
        Difficulty.STANDARD -> "Standard"
        Difficulty.VETERAN -> "Veteran"
    }

    fun priority(p: TargetPriority): String = when (p) {
        TargetPriority.SIEGE -> "Siege"
        TargetPriority.ARMORED -> "Armored"
        TargetPriority.HEALERS -> "Healers"
        TargetPriority.SUPPORT -> "Support"
    }

    /**
     * Priorities in their order, then the fallback targeting, e.g. "Siege → Armored → First".
     */
    fun policy(p: TargetPolicy): String =
        (p.priorities.map(::priority) + targeting(p.targeting)).joinToString(" → ")

    fun targeting(t: Targeting): String = when (t) {
        Targeting.FIRST -> "First"
        Targeting.LAST -> "Last"
        Targeting.STRONGEST -> "Strongest"
        Targeting.SIEGE -> "Siege"
        Targeting.SUPPORT -> "Support"
    }

    /**
     * The first match wins: relay beats gate, gate beats tower keys (the "tower:" prefix), and any
     * other key gives the generic warning. An empty set reads clear.
     */
    fun danger(w: WorldState): String = when {
        w.dangerKeys.contains("relay") -> "Relay at risk"
        w.dangerKeys.contains("gate") -> "Gate at risk"
        w.dangerKeys.any { it.startsWith("tower:") } -> "Defense critical"
        w.dangerKeys.isNotEmpty() -> "Enemy near gate"
        else -> "Safety clear"
    }

    /**
     * The tower name comes from the action's entity id. When no tower matches and no override is
     * given, the "watch" family name is used. Repair with id 0 names the objective, and
     * PlaceCarried with id -1 names the hero.
     */
    fun actionName(a: Action, w: WorldState, familyOverride: String? = null): String {
        val fam = familyOverride ?: w.towers
            .firstOrNull { it.id == entityId(a) }?.family ?: "watch"
        val name = family(fam)
        return when (a) {
            is Action.Place -> "Build ${family(a.family)}"
            is Action.Convert -> "Convert to ${family(a.family)}"
            is Action.Upgrade -> "Upgrade ${family(a.family)}"
            is Action.TrainTower -> (if (a.track == TrainingTrack.POWER) "Power" else "Fortify") + " $name"
            is Action.TrainHero -> "Train Mara"
            is Action.FitArmor -> "Fit armor on $name"
            is Action.LearnSkill -> "Learn ${TowerSkills.nodes[a.nodeId]?.name ?: a.nodeId}"
            is Action.ResetSkills -> "Reset tower skills"
            is Action.Specialize -> "${if (a.oldBranch == null) "Choose" else "Change to"} ${branch(a.branch)}"
            is Action.Repair -> "Repair ${if (a.id == 0L) "objective" else name}"
            is Action.Recover -> "Recover $name"
            is Action.Salvage -> "Remove $name"
            is Action.DeployHero -> "Deploy Mara"
            is Action.MoveHero -> "Move Mara"
            is Action.PlaceCarried -> "Place carried ${if (a.id == -1L) "Mara" else name}"
            // Brace and ContinueEndless are matched as single objects, not by type.
            Action.Brace -> "Brace"
            Action.ContinueEndless -> "Continue as endless"
            is Action.LaunchWave -> "Call wave ${a.expectedWave}"
            else -> "Update plan"
        }
    }

    /**
     * Planning means any pause reason is present or the run is in preparation. While planning, a
     * purchase that passes its quote applies at once instead of waiting in the queue.
     */
    fun planning(w: WorldState): Boolean = w.pauseReasons.isNotEmpty() || w.phase == Phase.PREPARATION

    /**
     * An action goes to the queue only if it can. That happens when it isn't available now, or
     * when a queue already exists and play is running, so it waits behind earlier items.
     */
    fun queues(p: ActionPreview, w: WorldState): Boolean =
        p.canQueue && (!p.available || (w.queue.isNotEmpty() && !planning(w)))

    /**
     * By default only purchase actions get a reservation. The immediate quote is used when it
     * applies now: planning, no rejection and affordable. Otherwise, with a non-empty queue and a
     * plan, the reserved action and quote are used instead, since they account for the earlier
     * queued items. The dependency case covers an immediate quote that rejects while the reserved
     * one passes. That means the action only works after an earlier queued purchase for the same
     * defender.
     */
    fun preview(a: Action, w: WorldState, plan: PurchaseReservation? = a.takeIf(::isPurchase)?.let { PurchasePlans.reservation(it, w) }): ActionPreview {
        val immediate = ActionQuotes.quote(a, w)
        val appliesNow = planning(w) && immediate.rejection == null && immediate.cost <= w.credits
        val queued = w.queue.isNotEmpty() && plan != null && !appliesNow
        val action = if (queued) plan.action else a
        val quote = if (queued) plan.quote else immediate
        val dependency = queued && immediate.rejection != null && quote.rejection == null
        val rejectedBy = if (dependency) "Requires this defender’s earlier queued purchase" else null
        // The rejection is the quote's own first, then the dependency note, then a credit
        // shortfall. The balance after is credits + refund - cost and may go negative. Example:
        // 300 credits, cost 450, no refund → "Need 150 more credits", balance -150.
        return ActionPreview(
            action, quote.cost, quote.refund,
            quote.rejection ?: rejectedBy ?: quote.cost.takeIf { it > w.credits }?.let { "Need ${it - w.credits} more credits" },
            quote.refund + w.credits - quote.cost,
            ActionLimits(quote.cost, quote.refund), plan?.canEnqueue == true
        )
    }

    /**
     * Only Build, Carried and HeroMove become actions, and only once they have a cell. A Build of
     * the hero id deploys the hero instead of placing a tower.
     */
    fun action(selection: Selection, w: WorldState): Action? = when (selection) {
        is Selection.Build -> selection.cell?.let {
            if (selection.family == "mara") Action.DeployHero(it) else Action.Place(selection.family, it)
        }
        is Selection.Carried -> selection.cell?.let { Action.PlaceCarried(selection.id, it, selection.token) }
        is Selection.HeroMove -> selection.cell?.let { Action.MoveHero(it) }
        else -> null
    }

    /**
     * A missing or terminal world offers a new defense. A danger pause takes precedence over a
     * user pause.
     */
    fun homeLabel(w: WorldState?): String = when {
        w == null || w.terminal -> "New defense"
        w.pauseReasons.contains(PauseReason.DANGER) -> "Review danger"
        w.pauseReasons.contains(PauseReason.USER) -> "Open paused defense"
        else -> "Resume"
    }

    /**
     * If the item is not in the queue, indexOfFirst gives -1. The clamp turns it into take(0), so
     * the projection starts from the world with no items applied.
     */
    fun queueEffect(
        item: QueueItem,
        w: WorldState,
        // when the world before this item is already known, skip the projection
        before: WorldState = PurchasePlans.projectedWorld(
            w, w.queue.take(w.queue.indexOfFirst { it.id == item.id }.coerceAtLeast(0))
        )
    ): String {
        // Projects this item alone on top of the before world, then looks up the tower with the
        // action's entity id in both worlds.
        val after = PurchasePlans.projectedWorld(before, listOf(item))
        val towerId = entityId(item.action)
        val source = before.towers.firstOrNull { it.id == towerId }
        val target = after.towers.firstOrNull { it.id == towerId }
        return when {
            // Upgrades list tier, damage, HP and range, before and after.
            source != null && target != null && item.action is Action.Upgrade -> {
                val current = Catalog.stats(source, before.growth)
                val next = Catalog.stats(target, after.growth)
                "Tier ${source.tier} → ${target.tier} · " +
                        "damage ${current.damage} → ${next.damage} · " +
                        "HP ${current.maxHp} → ${next.maxHp} · " +
                        "range ${String.format(Locale.ROOT, "%.2f", current.range.toDouble() / 1024.0)} → " +
                        String.format(Locale.ROOT, "%.2f", next.range.toDouble() / 1024.0)
            }
            // Skills use the same stat delta lines as branch previews, joined on one line.
            source != null && target != null && item.action is Action.LearnSkill ->
                statsDelta(Catalog.stats(source, before.growth), Catalog.stats(target, after.growth)).joinToString(" · ")
            // Specialize uses branchDelta on the source tower with the action's branch, not the
            // projected tower, so it works even when the tower is missing after projection.
            item.action is Action.Specialize && source != null ->
                branchDelta(source, item.action.branch, before.growth).joinToString(" · ")
            else -> {
                // Every other case, including upgrades or skills whose tower is missing in either
                // world, quotes the action against the before world.
                val q = EconomySystem.quote(item.action, before)
                when (val a = item.action) {
                    is Action.FitArmor -> source?.let {
                        "Armor ${TowerArmor.level(it)} → ${a.expectedLevel + 1} · ${TowerArmor.reduction(target ?: it)}% siege reduction"
                    } ?: "Armor upgrade"
                    is Action.Place -> {
                        // A new tower has no state yet, so the family's base stats under the
                        // before world's growth are shown.
                        val s = Catalog.stats(a.family, growth = before.growth)
                        "${familyRole(a.family)} ${s.damage} damage · ${s.maxHp} HP · " +
                            "${String.format(Locale.ROOT, "%.1f", s.range.toDouble() / 1024.0)} range"
                    }
                    is Action.DeployHero -> heroCombatInfo(before)
                    is Action.TrainHero ->
                        "Training ${before.hero.training} → ${after.hero.training} · " +
                            "damage ${Catalog.heroStats(before.growth, training = before.hero.training).damage} → ${Catalog.heroStats(after.growth, training = after.hero.training).damage} · " +
                            "max HP ${Catalog.heroStats(before.growth, training = before.hero.training).maxHp} → ${Catalog.heroStats(after.growth, training = after.hero.training).maxHp}"
                    is Action.TrainTower -> source?.let { current ->
                        target?.let { next ->
                            val now = Catalog.stats(current, before.growth)
                            val later = Catalog.stats(next, after.growth)
                            "Mastery ${TowerMastery.rank(current)} → ${TowerMastery.rank(next)} · damage ${now.damage} → ${later.damage} · max HP ${now.maxHp} → ${later.maxHp} · resistance ${TowerProgression.resistance(current)}% → ${TowerProgression.resistance(next)}%"
                        }
                    } ?: q.rejection.orEmpty()
                    is Action.Repair -> q.description.ifBlank { "Restore to full HP · incoming damage continues" }
                    else -> q.description.ifBlank { q.rejection.orEmpty() }
                }
            }
        }
    }

    /**
     * Heading is family and current tier, then either the queued tier, or HP when no work is
     * running, then any remaining work time.
     */
    fun towerHeading(t: TowerState, w: WorldState): String {
        // the first live upgrade queued for this tower shows the tier the projected queue reaches
        var tier = t.tier
        // STALE items are skipped. The loop stops at the first match, so the projection of the
        // whole queue runs at most once.
        for (queued in w.queue) {
            if (queued.status == "STALE") continue
            val action = queued.action as? Action.Upgrade ?: continue
            if (action.id != t.id) continue
            // The projection applies the whole queue, so several queued upgrades show the final
            // tier; a tower missing from it keeps the current tier.
            tier = PurchasePlans.projectedWorld(w).towers.firstOrNull { it.id == t.id }?.tier ?: tier
            break
        }
        // Only one timer is shown, chosen in order: recovery, then repair, then downtime.
        val workRemaining = when {
            t.recoveryRemaining > 0 -> t.recoveryRemaining
            t.repair != null -> t.repair.remaining
            t.downtime > 0 -> t.downtime
            else -> 0
        }
        // Seconds round up through +29 then /30, e.g. 31 ticks → "2s". The pause mark shows while
        // the world is stopped.
        return "${family(t.family)} ${t.tier}" +
            (if (tier > t.tier) " · queued $tier" else if (workRemaining == 0) " · ${t.hp}/${t.maxHp} HP" else "") +
            (if (workRemaining > 0) " · work ${(workRemaining + 29) / 30}s${if (w.stopped) " ⏸" else ""}" else "")
    }

    /**
     * Lists each unmet requirement in order: credits, XP, tier, each unlearned parent, then an
     * exclusive node already learned. An empty list means none of these block. Example: tier 3
     * against a tier 5 node gives "2 tiers missing · tier 3/5". getValue throws if a parent or
     * excluded id has no node.
     */
    fun skillMissing(node: SkillNode, t: TowerState, w: WorldState): List<String> = buildList {
        val costShortfall = (TowerSkills.cost(node, t.family) - w.credits).coerceAtLeast(0)
        val xpShortfall = (node.xp - t.combatXp).coerceAtLeast(0)
        if (costShortfall > 0) add("$costShortfall credits missing")
        if (xpShortfall > 0) add("$xpShortfall XP missing")
        if (t.tier < node.tier) add("${node.tier - t.tier} ${if (node.tier - t.tier == 1) "tier" else "tiers"} missing · tier ${t.tier}/${node.tier}")
        TowerSkills.parents(node, t.family).filterNot(t.skills::contains).forEach { parent ->
            add("Needs ${TowerSkills.nodes.getValue(parent).name}")
        }
        node.excludes?.takeIf(t.skills::contains)?.let { excluded ->
            add("Exclusive with ${TowerSkills.nodes.getValue(excluded).name}")
        }
    }

    /**
     * Current values come from the live tower, queued values from the action's expected fields.
     * Place and TrainHero need no tower. The other listed actions give null when their tower is
     * gone, and unlisted actions give null.
     */
    fun queueLevels(item: QueueItem, w: WorldState): String? {
        val target = w.towers.firstOrNull { it.id == entityId(item.action) }
        return when (val a = item.action) {
            is Action.LearnSkill -> target?.let { "Learned ${it.skills.size} · queued ${a.expectedSkills.size} → ${a.expectedSkills.size + 1} skills" }
            is Action.Upgrade -> target?.let { "Current Lv ${it.tier} · queued Lv ${a.tier} → ${a.tier + 1}" }
            is Action.FitArmor -> target?.let { "Current armor ${TowerArmor.level(it)} · queued ${a.expectedLevel} → ${a.expectedLevel + 1}" }
            is Action.Place -> "New tower · queued Lv 1"
            is Action.TrainHero -> "Current training ${w.hero.training} · queued ${a.expectedRank} → ${a.expectedRank + 1}"
            is Action.TrainTower -> target?.let { "Current mastery ${TowerMastery.rank(it)} · queued ${a.expectedRank} → ${a.expectedRank + 1} (${if (a.track == TrainingTrack.POWER) "Power" else "Fortify"})" }
            else -> null
        }
    }

    /**
     * Place and DeployHero carry their own cell; other actions use the tower's cell. Coordinates
     * print one-based, e.g. cell (0, 4) → "tile 1, 5". Repair with id 0 is labelled the relay
     * objective.
     */
    fun queueTarget(item: QueueItem, w: WorldState): String {
        val a = item.action
        val target = w.towers.firstOrNull { it.id == entityId(a) }
        val cell = when (a) {
            is Action.Place -> a.cell
            is Action.DeployHero -> a.cell
            else -> target?.cell
        }
        val kind = when (a) {
            is Action.TrainHero, is Action.DeployHero -> "Mara"
            is Action.Repair -> if (a.id == 0L) "Relay objective" else target?.let { family(it.family) } ?: "Missing tower"
            is Action.Place -> family(a.family)
            else -> target?.let { family(it.family) } ?: "Defense"
        }
        return "$kind${cell?.let { " · tile ${it.x + 1}, ${it.y + 1}" } ?: ""}"
    }

    /**
     * A STALE item or a stale quote short-circuits to an update prompt. A WAITING item's stored
     * reason wins over the quote's rejection. The missing list adds waves still needed for an
     * upgrade whose quote is waiting, combat XP for a skill, and a credit shortfall. Example: 5
     * waves cleared, 8 required → "3 waves missing · 5/8".
     */
    fun queueReason(item: QueueItem, w: WorldState, quote: Quote = PurchasePlans.quote(item, w)): String {
        if (item.status == "STALE" || quote.stale) return "Needs update · defense changed"
        val blocker = if (item.status == "WAITING" && item.reason.isNotBlank()) item.reason else quote.rejection
        val upgrade = item.action as? Action.Upgrade
        val skill = item.action as? Action.LearnSkill
        val node = skill?.let { TowerSkills.nodes[it.nodeId] }
        val tower = if (skill != null && node != null) w.towers.firstOrNull { it.id == skill.id } else null
        val missing = buildList {
            if (upgrade != null && quote.waiting) {
                val required = TowerEvolution.requiredWaves(upgrade.tier + 1)
                // requiredWaves is asked for the tier the upgrade produces, one above the action's
                // expected tier.
                if (required > w.completedWaves) {
                    add("${required - w.completedWaves} waves missing · ${w.completedWaves}/$required")
                }
            }
            if (node != null && tower != null && tower.combatXp < node.xp) {
                add("${node.xp - tower.combatXp} XP missing · ${tower.combatXp}/${node.xp}")
            }
            if (quote.cost > w.credits) add("${quote.cost - w.credits} credits missing")
        }
        // With nothing numeric missing, the blocker is shown alone, or "Ready" if there is none.
        if (missing.isEmpty()) return blocker ?: "Ready"
        // When numeric lines exist, a blocker that only repeats them is dropped: the "Clear …
        // waves for tier" text for upgrades and the "Requires … tower XP" text for skills. Other
        // blockers stay in front of the numbers.
        val displayed = blocker
            ?.takeUnless { upgrade != null && it.startsWith("Clear ") && it.contains("waves for tier") }
            ?.takeUnless { tower != null && it.startsWith("Requires ") && it.endsWith("tower XP") }
        return (listOfNotNull(displayed) + missing).joinToString(" · ")
    }

    /**
     * HP always comes first, followed by at most one status, taken in order: recovering, wreck,
     * repairing, critical, downtime. Times round up to whole seconds as in towerHeading.
     */
    fun towerStatus(t: TowerState): String = buildString {
        append("${t.hp}/${t.maxHp} HP")
        append(
            when {
                t.recoveryRemaining > 0 -> " · recovering ${(t.recoveryRemaining + 29) / 30}s"
                t.wreck -> " · wreck"
                t.repair != null -> " · repairing ${(t.repair.remaining + 29) / 30}s"
                t.critical -> " · Critical · slower fire"
                t.downtime > 0 -> " · ready in ${(t.downtime + 29) / 30}s"
                else -> ""
            }
        )
    }
}
