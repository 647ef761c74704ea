/*
 * Bridge callbacks are posted onto the main looper, and receive() stores each new snapshot. It
 * then either rebuilds the visible views with render() or only reruns the registered binders with
 * refresh(). Open panels are tracked as one current Sheet plus a history stack that open, back and
 * close push, pop or clear. The current Selection is copied into the bridge by project() so the
 * field can draw it. Actions go out through submit(), where a held action blocks further held ones
 * until its result arrives. A confirmed retry of the live run waits in the restart intent until
 * that run is settled and saved.
 */
package org.solteren.game

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.Locale
import org.solteren.sim.Action
import org.solteren.sim.ActionLimits
import org.solteren.sim.ActionQuotes
import org.solteren.sim.AutomationOptions
import org.solteren.sim.Catalog
import org.solteren.sim.Cell
import org.solteren.sim.Endgame
import org.solteren.sim.GameSettings
import org.solteren.sim.GameSpeeds
import org.solteren.sim.Maps
import org.solteren.sim.Mode
import org.solteren.sim.Phase
import org.solteren.sim.RunConfig
import org.solteren.sim.RunResult
import org.solteren.sim.SpecialMissions
import org.solteren.sim.StrategyPresets
import org.solteren.sim.TargetPolicy
import org.solteren.sim.TowerArmor
import org.solteren.sim.TowerEvolution
import org.solteren.sim.TowerMastery
import org.solteren.sim.TowerSkills
import org.solteren.sim.TowerState
import org.solteren.sim.TrainingTrack
import org.solteren.sim.WorldState

/**
 * The Android screens around the battlefield: the home dashboard, the battle HUD, the tactical
 * sheet for in-battle panels and a full-screen page for everything a player opens outside the
 * field. It receives every [UiSnapshot] from the bridge and turns taps into requests and actions.
 */
internal class NativeUi(
    private val activity: MainActivity,
    private val u: UiWidgets,
    private val bridge: GameBridge,
    private val field: View,
    private val pump: RenderPump,
) {
    /**
     * The top-level view that the activity sets as its content.
     */
    val root = RootFrame(this, activity)
    /**
     * Bridge callbacks post here, so every change to the state below happens on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The newest snapshot from the bridge; it starts as a default UiSnapshot until the first one
     * arrives.
     */
    private var snapshot = UiSnapshot()
    /**
     * The panel currently shown; NONE leaves the plain field in battle.
     */
    private var sheet = Sheet.NONE
    /**
     * Earlier sheets, so back can return through them; a new run, close, start and forced result
     * or camp sheets clear it.
     */
    private val history = ArrayDeque<Sheet>()
    private var selection: Selection = Selection.None
    /**
     * Refreshers registered by the current render; render clears them, and refresh runs them to
     * update live controls without rebuilding views.
     */
    private val binders = mutableListOf<() -> Unit>()
    /**
     * Coalesces several queueControlRefresh calls into one posted refresh.
     */
    private var refreshQueued = false
    /**
     * The run id the UI last reset itself for; a different id in a snapshot clears selection,
     * history and pending state.
     */
    private var shownRun: String? = null
    /**
     * Highest request id whose result has been handled, so results that reappear in later
     * snapshots are not handled twice.
     */
    private var seenRequest = 0L
    /**
     * The held action awaiting its result; begin refuses a second one while it is set.
     */
    private val pending = PendingAction()
    private val restart = RestartIntent()
    /**
     * Its owned flag feeds the HUD and the manual wave-call check, and its transition may yield an
     * action to submit.
     */
    private val menuHold = MenuHold()
    private val haptics = DamageHaptics()
    private val popup = GroundBuildPopup(u)
    private val picker = MapPicker(activity, u)
    /**
     * The hero button opens the roster while any defender is stored off the field, otherwise
     * Mara's sheet; the repair toggle submits the current automation with repairEnabled flipped.
     */
    private val hud = BattleHud(
        u, onForecast = { open(Sheet.FORECAST) }, onMenu = { open(Sheet.MENU) }, onPause = ::pause, onSpeed = ::speed,
        onHero = { open(if (storedDefenders() > 0) Sheet.ROSTER else Sheet.HERO) }, onCall = ::call, onPlan = { open(Sheet.PLAN) },
        onThreat = { id -> select(Selection.Tower(id)) }, onRetrySave = { bridge.request(UiRequest.RetrySave) },
        onRepairToggle = { world()?.let { submit(Action.SetAutomation(it.automation.copy(repairEnabled = !it.automation.repairEnabled))) } },
    )
    /**
     * Two sheets share one class: tactical lives inside the HUD's context area for in-battle
     * panels, while page fills the root for the FULL pages.
     */
    private val tactical = TacticalSheet(u, ::back, ::close)
    private val page = TacticalSheet(u, ::back, ::close)
    private val home = u.column().apply { setPadding(u.dp(12), 0, u.dp(12), u.dp(12)) }
    private val homeView = ScrollView(activity).apply { setBackgroundColor(u.panel); addView(home) }
    /**
     * Sits centred over the field; tapping submits whatever pause intent the presenter gives for
     * the live world, and refresh decides whether it shows.
     */
    private val resume = u.button("Resume", R.id.field_resume) { world()?.let { w -> UiPresenter.pauseIntent(w)?.let(::submit) } }
    /**
     * Gets the snapshot through a lambda, so it always reads the latest one rather than the one
     * present at construction.
     */
    private val setup = SetupScreen(u, { snapshot }, ::changeSettings, ::mapSelector, ::render, ::start)
    /**
     * Runs queue actions against an explicit run id and is told whether a held action is in
     * flight.
     */
    private val queue = QueuePanel(u, ::world, { action, run -> submit(action, run = run) }, { pending.current != null },
        { open(Sheet.AUTOMATION) }, ::render, { snapshot.queueHistory })
    /**
     * Per-page state kept across rebuilds: the open mission, records tab and page, and the guide
     * page and tier.
     */
    private var missionId: String? = null
    private var recordsTab = 0
    private var recordsPage = 0
    /**
     * A result opened from home or records; when null the result page shows the live run's result.
     */
    private var shownResult: RunResult? = null
    private var guidePage = "towers"
    private var guideTier = 1
    /**
     * Node picked in the branch graph; a "branch:" prefix marks a branch choice, anything else is
     * looked up as a skill.
     */
    private var skillNode: String? = null
    /**
     * Targeting edits not yet saved; it is reset to null each time the targeting sheet is opened
     * from the inspect panel.
     */
    private var draft: TargetPolicy? = null

    init {
        // The battle column stacks the top HUD, the field with the resume button over it, and the
        // bottom HUD; only the field row takes the spare height.
        val battle = u.column()
        battle.addView(hud.top, LinearLayout.LayoutParams(-1, -2))
        battle.addView(FrameLayout(activity).apply {
            addView(field, FrameLayout.LayoutParams(-1, -1))
            addView(resume, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        }, LinearLayout.LayoutParams(-1, 0, 1f))
        battle.addView(hud.bottom, LinearLayout.LayoutParams(-1, -2))
        hud.context.addView(tactical.root, FrameLayout.LayoutParams(-1, -1))
        // Children added later draw on top, so home covers the full page, which covers the battle;
        // render only toggles visibility.
        root.addView(battle, FrameLayout.LayoutParams(-1, -1))
        root.addView(page.root, FrameLayout.LayoutParams(-1, -1))
        root.addView(homeView, FrameLayout.LayoutParams(-1, -1))
        root.setBackgroundColor(u.panel)
        // The tactical sheet is re-bounded only when the context area's height actually changes,
        // not on every layout pass.
        hud.context.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom -> if (bottom - top != oldBottom - oldTop) tactical.bound(bottom - top) }
        bridge.onUi = { s -> main.post { receive(s) } }
        bridge.onCell = { cell -> main.post { tapped(cell) } }
        bridge.onMapGesture = { main.post { popup.dismiss() } }
        // Render demands go straight to the pump without a main-thread post.
        bridge.onRenderDemand = pump::animate
        // The first render runs with the default snapshot, before the bridge has sent anything.
        render()
    }

    /** Refreshes bound controls once a gesture ends, since updates skip pressed controls. */
    fun queueControlRefresh() {
        if (refreshQueued) return
        refreshQueued = true
        // The flag is cleared before refresh runs, so a call made during that refresh queues
        // another pass.
        main.post { refreshQueued = false; refresh() }
    }

    fun dispose() {
        popup.dismiss(); picker.dismiss(); hud.dispose()
        // Nulling the callbacks stops the bridge from reaching this UI after the activity is
        // destroyed.
        bridge.onUi = null; bridge.onCell = null; bridge.onMapGesture = null; bridge.onRenderDemand = null
    }

    private fun world(): WorldState? = snapshot.world

    /**
     * True only off the home screen with a world present.
     */
    private fun battle(): Boolean = !snapshot.home && snapshot.world != null

    private fun receive(s: UiSnapshot) {
        val old = snapshot
        snapshot = s
        val w = s.world
        // The battery-saver setting is forwarded to the pump on every snapshot.
        pump.batterySaver(s.settings.batterySaver)
        // Handles results newer than the last one seen, moving seenRequest to each in turn; with
        // seenRequest 4 and results 3, 5 and 6, only 5 and 6 are handled and seenRequest ends at
        // 6.
        s.results.filter { it.requestId > seenRequest }.forEach { result ->
            seenRequest = result.requestId
            restart.acknowledge(result.requestId, result.runId, result.accepted)
            // pending.take returns the held entry this result settles, if there is one, given the
            // live run and the current selection.
            val done = pending.take(result, w?.runId, selection)
            // A rejection with a reason is shown as HUD feedback even when no held action matches
            // it.
            if (!result.accepted && result.reason.isNotEmpty()) hud.feedback(result.reason)
            if (done != null && result.accepted) accepted(done.action)
        }
        restart.runChanged(w?.runId)
        restartIfReady()
        // A critical pulse vibrates for 80 ms and any other pulse for 25 ms.
        haptics.update(w, s.settings.attackHaptics)?.let { pulse ->
            (activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)
                ?.vibrate(VibrationEffect.createOneShot(if (pulse == DamageHaptics.Pulse.CRITICAL) 80L else 25L, VibrationEffect.DEFAULT_AMPLITUDE))
        }
        if (w?.runId != shownRun) {
            // A new run opens on the field; at home the open page stays.
            shownRun = w?.runId
            selection = Selection.None; history.clear(); pending.clear()
            if (!s.home) sheet = Sheet.NONE
        }
        // A terminal run forces the result page unless a stored result is already being shown; a
        // completed stage opens the camp only when no other sheet is open.
        val phaseSheet = when {
            w == null || s.home -> null
            w.terminal && shownResult == null -> Sheet.RESULT
            w.phase == Phase.STAGE_COMPLETE && sheet == Sheet.NONE -> Sheet.CAMP
            else -> null
        }
        // Forcing a sheet clears history and returns at once, since render has already rebuilt
        // everything.
        if (phaseSheet != null && sheet != phaseSheet) { history.clear(); sheet = phaseSheet; render(); return }
        // The camp closes itself once the phase has moved past STAGE_COMPLETE.
        if (sheet == Sheet.CAMP && w?.phase != Phase.STAGE_COMPLETE) { history.clear(); sheet = Sheet.NONE; render(); return }
        // Decides between rebuilding views and rerunning binders. A change of home, phase, load or
        // error state always rebuilds; in the plan, roster, hero, inspect, more or menu sheets a
        // new revision rebuilds only when panels() differs, so a revision that only changes tower
        // hp just refreshes.
        val structural = s.home != old.home || w?.phase != old.world?.phase || s.loaded != old.loaded || s.error != old.error ||
            (s.home && (s.saving != old.saving || s.settings != old.settings || s.profile != old.profile || w?.terminal != old.world?.terminal)) ||
            (sheet in FULL && (s.settings != old.settings || s.profile != old.profile)) ||
            (sheet == Sheet.FORECAST && w?.automation != old.world?.automation) ||
            (sheet in listOf(Sheet.PLAN, Sheet.ROSTER, Sheet.HERO, Sheet.INSPECT, Sheet.MORE, Sheet.MENU) && w?.revision != old.world?.revision && panels(old.world) != panels(w))
        if (structural) render() else refresh()
    }

    /** What the queue, roster, hero and tower panels are built from; a change rebuilds them. */
    private fun panels(w: WorldState?): Any? = w?.let {
        // Compared with list equality, so any listed field changing on any tower, including one
        // tower added or removed, counts as a change.
        listOf(it.queue, it.hero.deployed, it.hero.cell, it.hero.training, it.config.mode, it.towers.map { t ->
            listOf(t.id, t.cell, t.tier, t.branch, t.skills, t.wreck, t.armorLevel, t.repair == null, t.recoveryRemaining > 0)
        })
    }

    /** Starts the confirmed retry once its run has ended, settled and saved. */
    private fun restartIfReady() {
        val s = snapshot
        val w = s.world ?: return
        // takeReady yields the stored config only when the run is terminal, settled in the
        // profile, not saving and error-free; start then runs it.
        restart.takeReady(w.runId, w.terminal, w.runId in s.profile.settledRunIds, s.saving, s.error)?.let(::start)
    }

    /** After a held action lands: placements, removals and queued plans close their panel. */
    private fun accepted(action: Action) {
        // These actions finish their panel's job, so the selection is dropped and the sheet
        // closed; any other accepted action just rebuilds the current sheet.
        if (action is Action.Place || action is Action.DeployHero || action is Action.PlaceCarried || action is Action.Salvage || action is Action.Enqueue) {
            selection = Selection.None; close()
        } else render()
        val w = world() ?: return
        // The enqueued item is taken to be the queue entry with the highest id; its feedback
        // offers a tap that moves it to the front.
        if (action is Action.Enqueue) w.queue.maxByOrNull { it.id }?.let { item ->
            hud.feedback("Queued · ${UiPresenter.actionName(item.action, w)}", w.runId, item.id) { submit(Action.PrioritizeQueue(item.id)) }
        }
    }

    private fun refresh() {
        // The HUD is only updated while a world exists.
        if (world() != null) hud.update(snapshot, menuHold.owned)
        resume.visibility = if (UiPresenter.showResume(snapshot)) View.VISIBLE else View.GONE
        binders.forEach { it() }
    }

    private fun bind(refresher: () -> Unit) {
        // Runs the refresher once on registration so a control starts with current values.
        binders += refresher; refresher()
    }

    private fun open(next: Sheet) {
        popup.dismiss()
        // Reopening the current sheet only rebuilds it and pushes nothing onto history.
        if (next == sheet) return render()
        // NONE is never pushed; opening INSPECT, then MORE, then SALVAGE leaves history holding
        // INSPECT and MORE, so back returns through both.
        if (sheet != Sheet.NONE) history.addLast(sheet)
        sheet = next
        render()
    }

    private fun back() {
        popup.dismiss()
        // With empty history back lands on the plain field and drops the selection.
        sheet = history.removeLastOrNull() ?: Sheet.NONE
        if (sheet == Sheet.NONE) selection = Selection.None
        render()
    }

    private fun close() {
        popup.dismiss(); history.clear()
        // Closing a stored result forgets it, so a terminal live run can then show its own result.
        if (shownResult != null && sheet == Sheet.RESULT) shownResult = null
        // In a finished battle, close returns to the result page instead of the field.
        sheet = if (world()?.terminal == true && battle()) Sheet.RESULT else Sheet.NONE
        // A carried placement or hero move in progress survives close, so the next field tap can
        // still complete it.
        if (selection !is Selection.Carried && selection !is Selection.HeroMove) selection = Selection.None
        render()
    }

    private fun select(next: Selection) {
        selection = next
        // Towers and the objective open the inspect panel, Mara and her moves the hero sheet,
        // carried defenders the roster, and anything else the build sheet.
        open(when (next) {
            is Selection.Tower, Selection.Objective -> Sheet.INSPECT
            Selection.Hero, is Selection.HeroMove -> Sheet.HERO
            is Selection.Carried -> Sheet.ROSTER
            else -> Sheet.BUILD
        })
    }

    private fun project() {
        val w = world()
        val sel = selection
        // Publishes the highlighted cell; a tower or Mara is looked up in the live world and
        // yields null once it has no cell.
        bridge.selection.set(when (sel) {
            is Selection.Ground -> sel.cell
            is Selection.Build -> sel.cell
            is Selection.Tower -> w?.towers?.firstOrNull { it.id == sel.id }?.cell
            Selection.Hero -> w?.hero?.cell
            is Selection.HeroMove -> sel.cell
            is Selection.Carried -> sel.cell
            Selection.Objective -> w?.let { Maps.get(it.mapId).objective }
            Selection.None -> null
        })
        // Carried id -1 stands for Mara, so both that case and a hero move preview the "mara"
        // family.
        bridge.previewFamily.set(when (sel) {
            is Selection.Build -> sel.family
            is Selection.HeroMove -> "mara"
            is Selection.Carried -> if (sel.id == -1L) "mara" else w?.towers?.firstOrNull { it.id == sel.id }?.family
            else -> null
        })
        // The field is asked to redraw because it reads these values when it draws.
        bridge.invalidateField()
    }

    private fun tapped(cell: Cell) {
        val w = world() ?: return
        // Taps are ignored off the battle, after the run ends or while a full page covers the
        // screen.
        if (!battle() || w.terminal || sheet in FULL) return
        val next = UiPresenter.selectCell(selection, cell, w)
        selection = next
        when (next) {
            is Selection.Carried, is Selection.HeroMove -> {
                // Carried and hero-move taps act at once: the hero move goes through its action
                // preview, a carried defender through its direct placement, which also depends on
                // whether a held action is pending.
                val preview = if (next is Selection.HeroMove) UiPresenter.action(next, w)?.let { UiPresenter.preview(it, w) }
                else UiPresenter.directPlacement(next, w, pending.current != null)
                preview?.let(::commit)
                // After a move Mara falls back to plain selection, so the next tap does not move
                // her again.
                if (next is Selection.HeroMove) selection = Selection.Hero
                project(); render()
            }
            is Selection.Ground -> {
                project()
                // The popup's family choice opens the build sheet for that family on this cell,
                // which requires its previews to carry Action.Place; the other callbacks clear the
                // selection or open the ground's build sheet.
                popup.show(field, field, cell, bridge.tapPosition.get(), w, { preview, _ ->
                    popup.dismiss(); select(Selection.Build((preview.action as Action.Place).family, cell))
                }, { selection = Selection.None; project() }, { select(next) })
            }
            else -> select(next)
        }
    }

    /** Submits an action for the live run; a [held] one waits, one at a time, for its result. */
    private fun submit(action: Action, limits: ActionLimits? = null, run: String? = world()?.runId, held: Boolean = false): Long? {
        // Nothing is sent without a run id; the default is the live run at the moment submit is
        // called.
        run ?: return null
        val id = bridge.nextRequestId()
        // A held action is refused and nothing is sent while another held action is still pending.
        if (held && !pending.begin(id, run, selection, action)) return null
        return bridge.submit(action, limits, id, run)
    }

    /** Buys a previewed action now, or queues it when it must wait its turn. */
    private fun commit(preview: ActionPreview) {
        val w = world() ?: return
        // Queueing is checked first; only a preview that needs no queue is bought directly, with
        // its limits, and an unavailable one shows its reason instead.
        if (UiPresenter.queues(preview, w)) submit(Action.Enqueue(preview.action), held = true)
        else if (preview.available) submit(preview.action, preview.limits, held = true)
        else hud.feedback(preview.reason.orEmpty())
    }

    private fun changeSettings(change: (GameSettings) -> GameSettings) = bridge.request(UiRequest.ChangeSettings(change))

    private fun start(config: RunConfig) {
        bridge.request(UiRequest.Start(config))
        // Clearing the sheet and result here lets the new run open on the plain field.
        history.clear(); sheet = Sheet.NONE; shownResult = null
    }

    private fun mapSelector(c: LinearLayout, random: Boolean, mapId: String, expedition: Boolean, onSelect: (String?) -> Unit) {
        // An expedition shows its two-map route, a random choice says so, and otherwise the title
        // comes from the map that newSelection resolves mapId to.
        val title = if (expedition) "${Maps.pine.title} → ${Maps.basalt.title}" else if (random) "Random map" else Maps.get(Maps.newSelection(mapId)).title
        u.add(c, u.button("Map · $title") {
            // The picker closes itself after a map is picked.
            picker.show(random, mapId, expedition, snapshot.settings.lastConfig.maze) { id -> onSelect(id); picker.dismiss() }
        }.apply { tag = "map-selector" })
    }

    private fun pause() {
        val w = world() ?: return
        UiPresenter.pauseIntent(w)?.let(::submit)
    }

    private fun speed() {
        val w = world() ?: return
        val speeds = GameSpeeds.halfUnits
        // Steps to the next speed and wraps: with three speeds and the current one third, (2 + 1)
        // % 3 gives the first; an unlisted speed gives index -1, so it also lands on the first.
        submit(Action.SetSpeed(speeds[(speeds.indexOf(w.speedHalfUnits) + 1) % speeds.size]))
    }

    private fun call(wave: Int) {
        val w = world() ?: return
        val reason = UiPresenter.manualCallReason(w, menuHold.owned)
        // A non-null reason blocks the call and is shown instead.
        if (reason != null) hud.feedback(reason) else submit(Action.LaunchWave(wave, true))
    }

    /**
     * Counts towers without a cell plus Mara when she is deployed without one; two carried towers
     * and a carried Mara give 3.
     */
    private fun storedDefenders(): Int = world()?.let { w -> w.towers.count { it.cell == null } + if (w.hero.deployed && w.hero.cell == null) 1 else 0 } ?: 0

    // Rendering ------------------------------------------------------------------------------

    private fun render() {
        // Clearing first drops refreshers that point at views about to be replaced.
        binders.clear()
        val s = snapshot
        val w = s.world
        val full = sheet in FULL
        val onHome = s.home && !full
        homeView.visibility = if (onHome) View.VISIBLE else View.GONE
        page.root.visibility = if (full) View.VISIBLE else View.GONE
        // The field ignores input on home, behind a full page or without a world.
        bridge.fieldBlocked.set(onHome || full || w == null)
        // Tells the menu hold which sheet is open and whether a live battle is in progress; any
        // action it returns is submitted.
        menuHold.transition(sheet, battle() && w?.terminal == false && w.phase != Phase.STAGE_COMPLETE)?.let { submit(it) }
        if (onHome) renderHome()
        if (full) page.replace(title(sheet)) { renderPage(this) }
        // In-battle sheets appear only during a battle and never together with a full page.
        val inline = battle() && !full && sheet != Sheet.NONE
        if (inline) tactical.replace(title(sheet)) { renderSheet(this) } else tactical.root.visibility = View.GONE
        hud.showContext(inline)
        // Only these sheets use the selection; any other sheet clears it, except for a carried
        // placement or hero move in progress.
        if (sheet !in listOf(Sheet.BUILD, Sheet.HERO, Sheet.ROSTER, Sheet.INSPECT, Sheet.MORE, Sheet.BRANCH, Sheet.TARGETING, Sheet.SALVAGE)) {
            if (selection !is Selection.Carried && selection !is Selection.HeroMove) selection = Selection.None
        }
        // Projecting and refreshing after the rebuild fills the new controls and the field
        // highlight from the same snapshot.
        project()
        refresh()
    }

    private fun title(sheet: Sheet): String = when (sheet) {
        Sheet.BUILD -> "Build"
        // Without a selected tower the inspect and more titles fall back to the relay objective.
        Sheet.INSPECT, Sheet.MORE -> world()?.let { w -> tower(w)?.let { UiPresenter.towerHeading(it, w) } } ?: "Relay objective"
        Sheet.BRANCH -> "Branches & skills"
        Sheet.HERO -> "Mara"
        Sheet.ROSTER -> "Roster"
        Sheet.FORECAST -> "Forecast"
        Sheet.PLAN -> "Purchase queue"
        Sheet.AUTOMATION -> "Automation"
        Sheet.MENU -> "Defense menu"
        Sheet.END -> "End defense"
        Sheet.SALVAGE -> "Remove tower"
        Sheet.SETUP, Sheet.ADVANCED -> "New defense"
        Sheet.MISSIONS -> "Special missions"
        Sheet.MISSION -> missionId?.let { SpecialMissions.get(it).title } ?: "Mission"
        Sheet.PROGRESS -> "Progress"
        Sheet.RECORDS -> "Records"
        Sheet.HELP -> "How to play"
        Sheet.GUIDE -> "Field guide"
        Sheet.ABOUT -> "Help & settings"
        Sheet.RESULT -> "Result"
        Sheet.CAMP -> "Expedition camp"
        Sheet.TARGETING -> "Targeting"
        Sheet.NONE -> ""
    }

    private fun renderHome() {
        HomeScreen(u).render(home, snapshot, HomeScreen.Actions(
            play = {
                val w = world()
                if (w != null && !w.terminal) bridge.request(UiRequest.Resume)
                else start(snapshot.settings.nextConfig(snapshot.profile, System.nanoTime()))
            },
            choose = { setup.reset(); open(Sheet.SETUP) },
            settings = ::changeSettings,
            specials = { open(Sheet.MISSIONS) },
            records = { open(Sheet.RECORDS) },
            progress = { open(Sheet.PROGRESS) },
            about = { open(Sheet.ABOUT) },
            lastResult = { shownResult = it; open(Sheet.RESULT) },
            retryLoad = { bridge.request(UiRequest.RetrySave) },
        ), ::mapSelector)
        // The last action line is hidden once the run has ended.
        snapshot.lastAction.takeIf { it.isNotEmpty() && world()?.terminal != true }?.let { u.add(home, u.label(it).apply { setTextColor(u.muted) }) }
    }

    private fun renderPage(c: LinearLayout) {
        val s = snapshot
        // Every full page starts with a retry button while a save error is present.
        s.error?.let { error -> u.add(c, u.button("$error · Retry") { bridge.request(UiRequest.RetrySave) }) }
        when (sheet) {
            Sheet.SETUP, Sheet.ADVANCED -> setup.render(c, ::bind)
            Sheet.MISSIONS -> SpecialMissionsScreen(u).catalog(c, s.profile, s.settings.lastScenarioId) { id ->
                missionId = id; changeSettings { it.copy(lastScenarioId = id) }; open(Sheet.MISSION)
            }
            Sheet.MISSION -> {
                // The mission falls back from the opened id to the last scenario, then to the
                // first mission listed.
                val mission = SpecialMissions.get(missionId ?: s.settings.lastScenarioId ?: SpecialMissions.all.first().id)
                val button = SpecialMissionsScreen(u).briefing(c, mission, mission.id in s.profile.completedScenarios, false) {
                    start(mission.config(System.nanoTime()))
                }
                // Starting is allowed only while not saving, with no error, and with no unfinished
                // run; no world at all makes the terminal test pass.
                bind { button.isEnabled = !snapshot.saving && snapshot.error == null && world()?.terminal != false }
            }
            Sheet.PROGRESS -> ProgressScreen(u).render(c, s.profile, { recordsTab = 3; recordsPage = 0; open(Sheet.RECORDS) }, { open(Sheet.MISSIONS) })
            Sheet.RECORDS -> RecordsScreen(u).render(c, s.profile, world(), recordsTab, recordsPage,
                { recordsTab = it; recordsPage = 0; render() }, { recordsPage = it; render() }, { shownResult = it; open(Sheet.RESULT) })
            Sheet.HELP -> HelpScreen(u).render(c)
            Sheet.GUIDE -> TowerGuideScreen(u).render(c, guidePage, guideTier, { guidePage = it; render() }, { guideTier = it; render() }, {})
            Sheet.ABOUT -> SettingsScreen(u).render(c, { snapshot }, ::bind, ::changeSettings, { open(Sheet.HELP) }, { open(Sheet.GUIDE) }, {})
            Sheet.RESULT -> renderResult(c)
            else -> {}
        }
    }

    private fun renderResult(c: LinearLayout) {
        val s = snapshot
        val live = world()
        // Prefers the profile's recorded copy of a result with the same run id over the live or
        // stored one; without any result the page stays empty.
        val result = (shownResult ?: live?.result)?.let { r -> s.profile.results.lastOrNull { it.runId == r.runId } ?: r } ?: return
        val body = u.column().apply { id = R.id.result_overlay }
        u.add(c, body)
        val settled = result.runId in s.profile.settledRunIds
        ResultScreen(u).render(body, result, UiPresenter.retryConfig(result, live), settled && !s.saving && s.error == null, { config ->
            // Retrying the run on the field waits for its result to be settled and saved.
            if (live?.runId != result.runId) start(config) else {
                val id = bridge.nextRequestId()
                restart.confirm(id, live.runId, config)
                restart.acknowledge(id, live.runId, true)
                restartIfReady()
            }
        }, { shownResult = null; bridge.request(UiRequest.Home); setup.reset(); history.clear(); sheet = Sheet.SETUP; render() },
            { shownResult = null; history.clear(); sheet = Sheet.NONE; bridge.request(UiRequest.Home); render() })
    }

    /**
     * The selected tower as it is in w, or null when the selection is not a tower or the tower is
     * gone.
     */
    private fun tower(w: WorldState): TowerState? = (selection as? Selection.Tower)?.let { sel -> w.towers.firstOrNull { it.id == sel.id } }

    private fun renderSheet(c: LinearLayout) {
        val w = world() ?: return
        when (sheet) {
            Sheet.BUILD -> renderBuild(c, w)
            Sheet.INSPECT -> tower(w)?.let { renderInspect(c, w, it) } ?: renderObjective(c, w)
            Sheet.MORE -> tower(w)?.let { renderMore(c, w, it) }
            Sheet.SALVAGE -> tower(w)?.let { t ->
                val preview = UiPresenter.preview(Action.Salvage(t.id), w)
                u.add(c, u.label(ActionQuotes.quote(preview.action, w).description.ifEmpty { preview.reason.orEmpty() }))
                // The button rebuilds the salvage preview from the world at each refresh instead
                // of reusing the one shown above.
                purchaseButton(c, "Remove · refund ${preview.refund}", R.id.action_salvage) { UiPresenter.preview(Action.Salvage(t.id), world()!!) }
            }
            Sheet.BRANCH -> tower(w)?.let { renderBranch(c, w, it) }
            Sheet.TARGETING -> tower(w)?.let { renderTargeting(c, w, it) }
            Sheet.HERO -> renderHero(c, w)
            Sheet.ROSTER -> renderRoster(c, w)
            Sheet.FORECAST -> renderForecast(c, w)
            Sheet.PLAN -> queue.render(c, ::bind)
            // The automation screen submits each changed option set and can jump back to the
            // forecast.
            Sheet.AUTOMATION -> AutomationScreen(u, { submit(Action.SetAutomation(it)) }, { open(Sheet.FORECAST) }).render(c, w.automation)
            Sheet.MENU -> renderMenu(c, w)
            Sheet.END -> {
                u.add(c, u.label("End this defense for good? Its result is recorded and the run cannot be resumed."))
                u.add(c, u.button("End defense", R.id.confirm_end) { submit(Action.Abandon) })
            }
            Sheet.CAMP -> {
                u.add(c, u.label("Stage cleared. The expedition carries gate health, credits, defenses and cooldowns to ${Maps.basalt.title}; carried placement is free."))
                u.add(c, u.button("Next stage", R.id.camp_next) { submit(Action.LeaveCamp) }.also(u::primary))
            }
            else -> {}
        }
    }

    /** A purchase button that shows its live preview and buys or queues it. */
    private fun purchaseButton(c: LinearLayout, label: String, id: Int, preview: () -> ActionPreview?): Button {
        // The preview at build time is wrapped for display; a tap commits the displayed preview,
        // and a null first preview leaves the button inert.
        val shown = preview()?.let(::DisplayedAction)
        val button = u.button(label, id) { shown?.preview?.let(::commit) }
        u.add(c, button)
        bind {
            val w = world() ?: return@bind
            val next = preview() ?: return@bind
            // Each refresh hands the newest preview to the displayed one together with whether the
            // button is being pressed.
            shown?.refresh(next, button.isPressed)
            val p = shown?.preview ?: next
            val queued = UiPresenter.queues(p, w)
            // Enabled only with no held action pending and when the preview can be bought or
            // queued.
            button.isEnabled = pending.current == null && (p.available || p.canQueue)
            u.purchase(button, queued)
            // The visible label adds the cost only when above zero and a queue mark when it would
            // queue; the second text adds the reason.
            u.resourceText(button, "$label${if (p.cost > 0) " · ${p.cost} credits" else ""}${if (queued) " · queue" else ""}",
                "$label. ${if (queued) "Queue" else "Buy"} ${p.cost} credits. ${p.reason.orEmpty()}")
        }
        return button
    }

    private fun renderBuild(c: LinearLayout, w: WorldState) {
        when (val sel = selection) {
            is Selection.Build -> {
                val cell = sel.cell
                u.add(c, u.label(UiPresenter.family(sel.family), true))
                u.add(c, u.label(if (sel.family == "mara") UiPresenter.heroCombatInfo(w) else UiPresenter.familyRole(sel.family)))
                // A build choice with no cell yet shows only the hint and no buy button.
                if (cell == null) { tactical.setStatus(activity.getString(R.string.build_hint)); return }
                val action = UiPresenter.action(sel, w) ?: return
                val commit = purchaseButton(c, if (sel.family == "mara") "Deploy Mara" else "Place", R.id.tactical_commit) {
                    world()?.let { UiPresenter.preview(action, it) }
                }
                u.primary(commit)
                val cost = u.label().apply { id = R.id.tactical_cost }
                u.add(c, cost)
                // Shows the preview's reason when it has one, otherwise the cost and the credits
                // left after buying.
                bind { world()?.let { now -> val p = UiPresenter.preview(action, now); u.resourceText(cost, p.reason ?: "${p.cost} credits · ${p.creditsAfter} credits after") } }
                if (sel.family != "mara") u.add(c, u.label(UiPresenter.matchup(sel.family)))
                // Picking another family in the grid rewrites the selection through chooseFamily
                // and rebuilds the sheet.
                GroundBuildScreen(u).render(c, cell, hud.controlHeight, ::world, ::bind) { f -> selection = UiPresenter.chooseFamily(f, selection); render() }
            }
            is Selection.Ground -> {
                tactical.setStatus(activity.getString(R.string.build_hint))
                GroundBuildScreen(u).render(c, sel.cell, hud.controlHeight, ::world, ::bind) { f -> selection = UiPresenter.chooseFamily(f, selection); render() }
            }
            else -> u.add(c, u.label(activity.getString(R.string.build_hint)))
        }
    }

    private fun renderObjective(c: LinearLayout, w: WorldState) {
        // The objective panel draws only for an objective selection, since INSPECT also falls back
        // here when the tower is gone.
        if (selection != Selection.Objective) return
        // The relay's hp is shown against 500, and the repair hint appears only below that.
        u.add(c, u.label("Relay objective · ${w.objectiveHp}/500 HP", true))
        if (w.objectiveHp < 500) tactical.setStatus(activity.getString(R.string.repair_hint))
        purchaseButton(c, "Repair relay", R.id.action_repair) { world()?.let { UiPresenter.preview(Action.Repair(0), it) } }
    }

    private fun renderInspect(c: LinearLayout, w: WorldState, t: TowerState) {
        // Title and status follow the tower's current state on each refresh.
        bind { world()?.let { now -> tower(now)?.let { u.text(tactical.title, UiPresenter.towerHeading(it, now)); tactical.setStatus(UiPresenter.towerStatus(it)) } } }
        u.add(c, u.label(UiPresenter.upgradeRange(t, w)))
        u.add(c, u.label("${UiPresenter.branch(t.branch)} · ${UiPresenter.matchup(t.family, t.branch)}"))
        // A wreck offers only recovery; each preview looks the tower up again by id, so it uses
        // the current tier, family and branch.
        if (t.wreck) purchaseButton(c, "Recover", R.id.action_recover) { world()?.let { now -> now.towers.firstOrNull { it.id == t.id }?.let { UiPresenter.preview(Action.Recover(it.id), now) } } }
        else {
            purchaseButton(c, "Upgrade", R.id.action_upgrade) { world()?.let { now -> now.towers.firstOrNull { it.id == t.id }?.let { UiPresenter.preview(Action.Upgrade(it.id, it.tier, it.family, it.branch), now) } } }
            // The repair button is added only if the tower was damaged when the panel was built.
            if (t.hp < t.maxHp) purchaseButton(c, "Repair", R.id.action_repair) { world()?.let { now -> UiPresenter.preview(Action.Repair(t.id), now) } }
            u.add(c, u.button("Branches & skills", R.id.action_branch) { skillNode = null; open(Sheet.BRANCH) }.also { u.actionIcon(it, R.drawable.ic_branch) })
        }
        u.add(c, u.button("Targeting · ${UiPresenter.policy(TargetPolicy(t.targeting, t.targetPriorities))}") { draft = null; open(Sheet.TARGETING) })
        u.add(c, u.button("More") { open(Sheet.MORE) }.also { u.actionIcon(it, R.drawable.ic_more) })
    }

    private fun renderMore(c: LinearLayout, w: WorldState, t: TowerState) {
        val stats = Catalog.stats(t, w.growth)
        // Range is shown divided by 1024 to two decimals and the interval divided by 30 to one
        // decimal; a range of 3072 reads 3.00 and an interval of 45 reads 1.5s.
        u.add(c, u.label("${stats.damage} damage · ${String.format(Locale.ROOT, "%.2f", stats.range / 1024.0)} range · ${String.format(Locale.ROOT, "%.1f", stats.interval / 30.0)}s per shot · ${t.kills} kills · ${t.combatXp} XP"))
        u.add(c, u.label("Armor ${TowerArmor.level(t)} · ${TowerArmor.reduction(t)}% siege reduction · mastery ${TowerMastery.rank(t)}"))
        purchaseButton(c, "Fit armor", -1) { world()?.let { now -> now.towers.firstOrNull { it.id == t.id }?.let { UiPresenter.preview(Action.FitArmor(it.id, TowerArmor.level(it)), now) } } }
        // Mastery training is offered only in endless mode at the top tier, with one button per
        // track.
        if (w.config.mode == Mode.ENDLESS && t.tier == TowerEvolution.MAX_TIER) TrainingTrack.entries.forEach { track ->
            purchaseButton(c, if (track == TrainingTrack.POWER) "Power mastery" else "Fortify mastery", -1) {
                world()?.let { now -> now.towers.firstOrNull { it.id == t.id }?.let { UiPresenter.preview(Action.TrainTower(it.id, track, TowerMastery.rank(it)), now) } }
            }
        }
        if (t.skills.isNotEmpty()) purchaseButton(c, "Reset skills", -1) { world()?.let { now -> now.towers.firstOrNull { it.id == t.id }?.let { UiPresenter.preview(Action.ResetSkills(it.id, it.family, it.skills), now) } } }
        u.add(c, u.label("Automatic repair", true))
        val row = u.row()
        // 0 is labelled Global and -1 Off; the button matching the tower's current threshold is
        // marked selected.
        listOf(0 to "Global", 30 to "30%", 50 to "50%", 70 to "70%", -1 to "Off").forEach { (percent, label) ->
            u.weighted(row, u.button(label) { submit(Action.SetRepairThreshold(t.id, percent)) }.also { u.select(it, label, t.autoRepairPercent == percent) })
        }
        u.add(c, row)
        u.add(c, u.button("Remove tower", R.id.action_salvage) { open(Sheet.SALVAGE) })
    }

    private fun renderBranch(c: LinearLayout, w: WorldState, t: TowerState) {
        // Picking a node stores it and rebuilds, so the details below follow the picked node.
        val graph = SpecializationGraph(u, t.family, skillNode) { id -> skillNode = id; render() }
        c.addView(graph, LinearLayout.LayoutParams(-1, u.dp(SpecializationGraph.HEIGHT_DP)))
        bind { world()?.let { now -> now.towers.firstOrNull { it.id == t.id }?.let { graph.update(it, now) } } }
        val node = skillNode ?: return
        if (node.startsWith("branch:")) {
            val branch = node.removePrefix("branch:")
            u.add(c, u.label("${UiPresenter.branch(branch)} · ${UiPresenter.branchRole(branch)}", true))
            UiPresenter.branchDelta(t, branch, w.growth).forEach { u.add(c, u.label(it)) }
            u.add(c, u.label(UiPresenter.matchup(t.family, branch)))
            purchaseButton(c, "Choose ${UiPresenter.branch(branch)}", -1) {
                world()?.let { now -> now.towers.firstOrNull { it.id == t.id }?.let { UiPresenter.preview(Action.Specialize(it.id, branch, it.tier, it.family, it.branch), now) } }
            }
        } else TowerSkills.nodes[node]?.let { skill ->
            u.add(c, u.label("${skill.name} · ${skill.description}", true))
            // Compares the tower's stats now with its stats if the skill were added, keeping the
            // skill list free of duplicates and sorted.
            UiPresenter.statsDelta(Catalog.stats(t, w.growth), Catalog.stats(t.copy(skills = (t.skills + skill.id).distinct().sorted()), w.growth)).forEach { u.add(c, u.label(it)) }
            UiPresenter.skillMissing(skill, t, w).forEach { u.add(c, u.label(it).apply { setTextColor(u.muted) }) }
            purchaseButton(c, "Learn ${skill.name}", -1) {
                world()?.let { now -> now.towers.firstOrNull { it.id == t.id }?.let { UiPresenter.preview(Action.LearnSkill(it.id, skill.id, it.family, it.skills), now) } }
            }
        }
    }

    private fun renderTargeting(c: LinearLayout, w: WorldState, t: TowerState) {
        // Edits stay in the draft until saved; with no draft the tower's live policy is shown.
        val policy = draft ?: TargetPolicy(t.targeting, t.targetPriorities)
        fun save(p: TargetPolicy) = submit(Action.SetTargeting(t.id, p.targeting, p.priorities))
        TargetStrategyScreen(u).render(c, policy, { draft = it; render() }, { save(policy) }, snapshot.settings.strategyPresets,
            { name, p -> changeSettings { s -> StrategyPresets.save(s.strategyPresets, name, p)?.let { s.copy(strategyPresets = it) } ?: s } },
            { name -> changeSettings { s -> s.copy(strategyPresets = s.strategyPresets.filter { StrategyPresets.key(it.name) != StrategyPresets.key(name) }) } },
            { p -> draft = p; save(p) })
    }

    private fun renderHero(c: LinearLayout, w: WorldState) {
        val h = w.hero
        u.add(c, u.label(UiPresenter.heroCombatInfo(w)))
        // Mara is either undeployed, carried without a cell, or on the field with move, brace and
        // training.
        when {
            !h.deployed -> u.add(c, u.button("Deploy Mara") { selection = Selection.Build("mara"); open(Sheet.BUILD) })
            h.cell == null -> u.add(c, u.button("Place carried Mara") { selection = Selection.Carried(-1L, w.stageToken); render() })
            else -> {
                bind { world()?.hero?.let { tactical.setStatus("${it.hp}/${it.maxHp} HP · training ${it.training}") } }
                u.add(c, u.button(if (selection is Selection.HeroMove) "Tap her destination" else "Move", R.id.hero_move) {
                    // Entering move mode changes only the selection; the next field tap picks her
                    // destination.
                    selection = Selection.HeroMove(); project(); render()
                })
                purchaseButton(c, "Brace", R.id.hero_brace) { world()?.let { UiPresenter.preview(Action.Brace, it) } }
                purchaseButton(c, "Train Mara", -1) { world()?.let { UiPresenter.preview(Action.TrainHero(it.hero.training), it) } }
            }
        }
    }

    private fun renderRoster(c: LinearLayout, w: WorldState) {
        val carried = w.towers.filter { it.cell == null }
        if (carried.isEmpty() && !(w.hero.deployed && w.hero.cell == null)) u.add(c, u.label("No carried defenders."))
        tactical.setStatus(if (selection is Selection.Carried) "Tap free ground to place it" else "Carried defenders are placed free once")
        // Mara is listed as carried id -1; each choice is tied to the current stage token.
        if (w.hero.deployed && w.hero.cell == null) u.add(c, u.button("Mara") { selection = Selection.Carried(-1L, w.stageToken); project(); render() })
        carried.forEach { t ->
            u.add(c, u.button("${UiPresenter.family(t.family)} ${t.tier}") { selection = Selection.Carried(t.id, w.stageToken); project(); render() }
                .also { u.select(it, "${UiPresenter.family(t.family)} ${t.tier}", (selection as? Selection.Carried)?.id == t.id) })
        }
    }

    private fun renderForecast(c: LinearLayout, w: WorldState) {
        tactical.setStatus(activity.getString(R.string.wave_hint))
        u.add(c, u.label("Wave ${w.nextPlan.index} · ${w.nextPlan.headline}", true))
        u.add(c, u.label(UiPresenter.waveProgress(w)))
        u.add(c, u.label("${UiPresenter.danger(w)} · early call bonus ${ActionQuotes.earlyBonus(w)} credits"))
        Endgame.upcomingBigWave(w.nextPlan.index, w.waveLimit)?.let { u.add(c, u.label("Big wave $it ahead")) }
        u.add(c, u.label(UiPresenter.callReason(w, menuHold.owned) ?: "Next wave can be called now"))
        val o = w.automation
        // Each change applies to the options the run holds when it is made.
        fun automate(change: (AutomationOptions) -> AutomationOptions) = world()?.let { submit(Action.SetAutomation(change(it.automation))) }
        u.add(c, u.label("Wave timing", true))
        fun check(text: String, checked: Boolean, change: AutomationOptions.(Boolean) -> AutomationOptions) = u.add(c, CheckBox(activity).apply {
            this.text = text; isChecked = checked; setTextColor(u.ink); minHeight = u.dp(48)
            // The listener is attached after isChecked is set, so building the box does not submit
            // a change.
            setOnCheckedChangeListener { _, value -> automate { it.change(value) } }
        })
        check("Hold big waves for a manual call", o.holdBigWaves) { copy(holdBigWaves = it) }
        check("Slow down during big waves", o.slowBigWaves) { copy(slowBigWaves = it) }
        check("Slow down when enemies near the gate", o.dynamicSpeed) { copy(dynamicSpeed = it) }
        val row = u.row()
        listOf(null, 25, 50, 75).forEach { percent ->
            val label = percent?.let { "$it%" } ?: "Count"
            u.weighted(row, u.button(label) { automate { it.copy(earlyDestroyedPercent = percent) } }
                .also { u.select(it, label, o.earlyDestroyedPercent == percent, "Early call when this share of the last wave is destroyed") })
        }
        u.add(c, u.label("Early call timing: enemy count or share of the last wave destroyed"))
        u.add(c, row)
    }

    private fun renderMenu(c: LinearLayout, w: WorldState) {
        u.add(c, u.button("Build", R.id.menu_build) { selection = Selection.None; open(Sheet.BUILD) })
        u.add(c, u.button("Purchase queue", R.id.menu_plan) { open(Sheet.PLAN) })
        // The roster is offered only in expedition mode, and continuing as endless only in a
        // mission run without a scenario id.
        if (w.config.mode == Mode.EXPEDITION) u.add(c, u.button("Roster", R.id.menu_roster) { open(Sheet.ROSTER) })
        u.add(c, u.button("Help & settings", R.id.menu_settings) { open(Sheet.ABOUT) })
        if (w.config.mode == Mode.MISSION && w.config.scenarioId == null)
            u.add(c, u.button("Continue as endless", R.id.menu_continue_endless) { submit(Action.ContinueEndless) })
        // Going home clears the open sheets locally before the request.
        u.add(c, u.button("Home", R.id.menu_home) { history.clear(); sheet = Sheet.NONE; bridge.request(UiRequest.Home); render() })
        u.add(c, u.button("End defense", R.id.menu_end) { open(Sheet.END) })
    }

    private companion object {
        /**
         * Pages that cover the whole screen: field taps are ignored and the tactical sheet is
         * hidden while one is open.
         */
        val FULL = setOf(Sheet.SETUP, Sheet.ADVANCED, Sheet.MISSIONS, Sheet.MISSION, Sheet.PROGRESS, Sheet.RECORDS,
            Sheet.HELP, Sheet.GUIDE, Sheet.ABOUT, Sheet.RESULT)
    }
}
