/*
 * Connects UI threads to one simulation engine and its save storage. Other threads add UiRequest
 * values to `requests`. process() drains them into the GameEngine, applies pause rules and queues
 * saves, and tick() advances the simulation. Saves are merged into a small job queue that a
 * SaveIoOwner session drains in order. The writer side updates the aggregate, error and pending
 * count, which the game side reads. publish() turns the current state into a UiSnapshot. process()
 * must see the loaded aggregate before any engine exists, so tick() and saves do nothing until
 * then.
 */
package org.solteren.game

import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import org.solteren.sim.Action
import org.solteren.sim.ActionLimits
import org.solteren.sim.AutomationOptions
import org.solteren.sim.Cell
import org.solteren.sim.CommandEnvelope
import org.solteren.sim.GameEngine
import org.solteren.sim.GameSettings
import org.solteren.sim.PausePolicy
import org.solteren.sim.PauseReason
import org.solteren.sim.Phase
import org.solteren.sim.ProfileState
import org.solteren.sim.QueueCompletion
import org.solteren.sim.SaveAggregate
import org.solteren.sim.SaveCoordinator
import org.solteren.sim.SaveStorage
import org.solteren.sim.WorldState

class GameBridge internal constructor(storage: SaveStorage, private val writer: SaveIoOwner = SaveIoOwner.application, private val wakeRender: () -> Unit = {}) {
    val requests = ConcurrentLinkedQueue<UiRequest>()
    val latest = AtomicReference(UiSnapshot())
    val lifecycleStopped = AtomicBoolean(false)
    val fieldBlocked = AtomicBoolean(false)
    val selection = AtomicReference<Cell?>(null)
    val tapPosition = AtomicReference<Pair<Float, Float>?>(null)
    val cameraZoomed = AtomicBoolean(false)
    val previewFamily = AtomicReference<String?>(null)
    private val saves = SaveCoordinator(storage)
    private val aggregate = AtomicReference<SaveAggregate?>(null)
    private val error = AtomicReference<String?>(null)
    // Counts save jobs that are queued or being written. busy() reads it to hold back new runs,
    // purchases and clearing of the save-error pause.
    private val pending = AtomicInteger(0)
    private var loaded = false
    private var engine: GameEngine? = null
    private var home = true
    private var settings = GameSettings()
    var onUi: ((UiSnapshot) -> Unit)? = null
    var onCell: ((Cell) -> Unit)? = null
    var onMapGesture: (() -> Unit)? = null
    var onRenderDemand: ((Boolean) -> Unit)? = null
    // -1 means no checkpoint has been recorded, so the next periodic check in tick() saves
    // whenever the revision is non-negative.
    private var lastSavedRevision = -1L
    private var notice = ""
    private val requestSerial = AtomicLong()
    private val commandNamespace = UUID.randomUUID().toString()
    private var actionResults: List<UiActionResult> = emptyList()
    private var queueHistory: List<QueueCompletion> = emptyList()
    // Run id whose terminal settlement is already queued. ensureTerminalSettlement() uses it so a
    // finished run is queued once rather than on every call.
    private var terminalSavingId: String? = null
    // Guarded by the saveJobs lock. It is true from scheduling a drain task until that task finds
    // the queue empty, so at most one drain is scheduled at a time.
    private var writerScheduled = false
    private val saveJobs = ArrayDeque<SaveJob>()
    private data class SaveJob(val world: WorldState?, val settings: GameSettings)
    val previewUpdates = AtomicLong()
    val requestedFrames = AtomicLong()
    val renderedFrames = AtomicLong()
    val spriteDrawCalls = AtomicLong()
    val reducedMotion = AtomicBoolean(false)
    private var ioSession: SaveIoOwner.Session
    private var lastFuture: Future<*>? = null

    init {
        // Loading starts on the writer as soon as the bridge is built. wakeRender runs in finally
        // so the game side notices either the aggregate or the error.
        val (session, future) = writer.open { try { aggregate.set(saves.load()) } catch (e: Exception) { error.set(e.message ?: "Local progress could not be loaded") } finally { wakeRender() } }
        ioSession = session; lastFuture = future
    }

    fun nextRequestId(): Long = requestSerial.incrementAndGet()
    private fun busy(): Boolean = pending.get() > 0

    // When no run id is known, nothing is queued, but the id is still returned. By default the run
    // id comes from the last published snapshot.
    fun submit(action: Action, limits: ActionLimits? = null, id: Long = nextRequestId(), expectedRunId: String? = latest.get().world?.runId): Long {
        if (expectedRunId != null) { requests.add(UiRequest.Act(id, expectedRunId, action, limits)); wakeRender() }
        return id
    }

    fun request(request: UiRequest) {
        requests.add(request); wakeRender()
    }

    fun invalidateField() = wakeRender()
    fun atHome(): Boolean = home
    fun tap(cell: Cell, position: Pair<Float, Float>? = null) {
        selection.set(cell)
        tapPosition.set(position)
        onCell?.invoke(cell)
    }

    fun process() {
        if (!loaded) {
            val current = aggregate.get()
            if (current == null) {
                if (error.get() != null) {
                    // This polls until the first RetrySave. Every request polled before it is
                    // dropped, and with no RetrySave queued the whole queue is emptied.
                    generateSequence(requests::poll).firstOrNull { it == UiRequest.RetrySave }?.let { error.set(null); lastFuture = writer.submit(ioSession) { try { aggregate.set(saves.load()) } catch (e: Exception) { error.set(e.message ?: "Save still unavailable") } finally { wakeRender() } } }
                    publish()
                }
                return
            }
            // Missing preferences fall back to the saved run's values, then to defaults. For
            // example, no preferred speed and an active run at 3 half units gives 3, and with no
            // run it gives 2.
            settings = current.settings.copy(preferredSpeedHalfUnits = current.settings.preferredSpeedHalfUnits ?: current.activeRun?.speedHalfUnits ?: 2, automationDefaults = current.settings.automationDefaults ?: current.activeRun?.automation ?: AutomationOptions())
            engine = current.activeRun?.let { GameEngine.restore(PausePolicy.coldRestore(it)) }
            loaded = true
        }
        // Runs before requests are handled, so a run that ended earlier has its settlement queued
        // first.
        ensureTerminalSettlement()
        while (true) {
            when (val request = requests.poll() ?: break) {
                is UiRequest.Start -> if (error.get() != null || busy()) notice = "Save must finish before a new run" else {
                    val active = engine?.world
                    if (active?.terminal == true && !aggregate.get()!!.profile.settledRunIds.contains(active.runId)) { ensureTerminalSettlement(); notice = "Save this result before starting another defense" }
                    else if (active != null && !active.terminal) notice = "Resume or explicitly exit the unfinished defense"
                    else {
                        // The new world takes speed, automation and targeting from the current
                        // settings before the engine is restored around it. Per-run history is
                        // then reset and the run is saved at once.
                        engine = GameEngine.restore(GameEngine.create(request.config, aggregate.get()!!.profile).world.copy(speedHalfUnits = settings.preferredSpeedHalfUnits ?: 2, automation = settings.automationDefaults ?: AutomationOptions(), targetingDefaults = settings.targetingDefaults))
                        actionResults = emptyList(); queueHistory = emptyList(); home = false; lastSavedRevision = -1L; terminalSavingId = null
                        save(engine!!.snapshot())
                    }
                }
                is UiRequest.Act -> engine?.let { active ->
                val result = active.pump(listOf(CommandEnvelope("ui:$commandNamespace:${request.requestId}", request.runId, active.world.inputSequence + 1L, request.action, request.limits))).single()
                // The notice is cleared only for a clean accept. An accepted result that carries a
                // reason still shows it.
                notice = if (result.reason.isEmpty() && result.accepted) "" else result.reason
                actionResults = (actionResults + UiActionResult(request.requestId, request.runId, result.accepted, result.reason, active.world.revision)).takeLast(64)
                // Accepted speed, automation and targeting changes become defaults that later runs
                // start with.
                if (result.accepted) { when (val a = request.action) { is Action.SetSpeed -> settings = settings.copy(preferredSpeedHalfUnits = a.halfUnits); is Action.SetAutomation -> settings = settings.copy(automationDefaults = a.options); is Action.SetTargeting -> settings = settings.copy(targetingDefaults = active.world.targetingDefaults); else -> {} }; save(active.snapshot()) }
            }
                UiRequest.Home -> { home = true; engine?.let { save(it.snapshot()) } }
                UiRequest.Resume -> { home = false; engine?.let { it.pump(listOf(CommandEnvelope("resume:${it.world.inputSequence}", it.world.runId, it.world.inputSequence + 1L, Action.Resume()))); save(it.snapshot()) } }
                // Before loading finishes, this reloads the save. After loading, resetting the
                // saved revision and the terminal id lets the current world, including a terminal
                // one, be queued again.
                UiRequest.RetrySave -> { error.set(null); if (!loaded) lastFuture = writer.submit(ioSession) { try { aggregate.set(saves.load()) } catch (e: Exception) { error.set(e.message ?: "Save still unavailable") } } else { lastSavedRevision = -1L; terminalSavingId = null; save(engine?.snapshot()) } }
                is UiRequest.Settings -> { settings = request.settings; save(engine?.snapshot()) }
                is UiRequest.ChangeSettings -> { settings = request.change(settings); save(engine?.snapshot()) }
            }
        }
        ensureTerminalSettlement()
        reducedMotion.set(settings.reducedMotion)
        // Queued purchases run only on the field, with no save pending, no error and no lifecycle
        // stop. A save follows only if the revision moved.
        if (!home && !busy() && error.get() == null && !lifecycleStopped.get()) engine?.let { active -> val before = active.world.revision; active.processQueuedPurchases(); if (active.world.revision != before) save(active.snapshot()) }
        // A save error pauses an unfinished run. The pause is lifted only once the error is
        // cleared and no saves are pending.
        if (error.get() != null) engine?.let { if (!it.world.terminal && PauseReason.SAVE_ERROR !in it.world.pauseReasons) it.pump(listOf(CommandEnvelope("save-error:${it.world.inputSequence}", it.world.runId, it.world.inputSequence + 1L, Action.SetPause(PauseReason.SAVE_ERROR, true)))) }
        else if (!busy()) engine?.let { if (PauseReason.SAVE_ERROR in it.world.pauseReasons) it.pump(listOf(CommandEnvelope("save-recovered:" + it.world.inputSequence, it.world.runId, it.world.inputSequence + 1L, Action.SetPause(PauseReason.SAVE_ERROR, false)))) }
        // The lifecycle pause follows lifecycleStopped and is pumped only when the two differ.
        // Terminal worlds are left alone.
        engine?.let { val stopped = lifecycleStopped.get(); if (!it.world.terminal && PauseReason.LIFECYCLE in it.world.pauseReasons != stopped) it.pump(listOf(CommandEnvelope("lifecycle:" + it.world.inputSequence, it.world.runId, it.world.inputSequence + 1L, Action.SetPause(PauseReason.LIFECYCLE, stopped)))) }
    }

    fun tick() {
        if (lifecycleStopped.get() || home || error.get() != null) return
        val active = engine ?: return
        if (active.world.stopped || active.world.phase == Phase.PREPARATION) return
        // The snapshot taken before the step is compared below to detect phase and wave changes.
        val before = active.snapshot()
        // A failed step sets the error, which stops further ticks and saves. process() then
        // applies the save-error pause.
        try { active.step() } catch (e: RuntimeException) { error.set("Simulation stopped safely: ${e.message ?: "state validation failed"}. Saved progress is preserved."); return }
        if (active.world.terminal) { ensureTerminalSettlement(); return }
        // `&&` binds tighter than `||`, so a periodic save needs both a tick that is a multiple of
        // 150 and a new revision. For example, tick 300 with revision 41 and last saved 40 saves,
        // while revision 40 does not.
        if (active.world.phase != before.phase || active.world.lastLaunchedWave != before.lastLaunchedWave || active.world.completedWaves != before.completedWaves || active.world.tick % 150L == 0L && active.world.revision != lastSavedRevision) save(active.snapshot())
    }

    private fun ensureTerminalSettlement() {
        val world = engine?.world ?: return
        if (world.terminal && world.runId !in aggregate.get()?.profile?.settledRunIds.orEmpty() && terminalSavingId != world.runId) save(world)
    }

    fun speed(): Int = engine?.effectiveSpeed() ?: 2
    // With no engine, `engine?.world?.stopped != false` is true, so an empty bridge reports
    // stopped.
    fun stopped(): Boolean = home || lifecycleStopped.get() || engine?.world?.stopped != false || engine?.world?.phase == Phase.PREPARATION || error.get() != null
    fun world(): WorldState? = engine?.snapshot()

    private fun save(w: WorldState?) {
        if (!loaded || error.get() != null) return
        if (w != null && w.terminal) terminalSavingId = w.runId
        // A settings-only save (no world) stores -1.
        lastSavedRevision = w?.revision ?: -1L
        // The newest job replaces a queued non-terminal checkpoint, or else a queued settings-only job.
        synchronized(saveJobs) { val job = SaveJob(w, settings); val last = saveJobs.peekLast(); if (last != null && last.world != null && !last.world.terminal) { saveJobs.removeLast(); pending.decrementAndGet() } else saveJobs.peekLast()?.takeIf { it.world == null }?.let { saveJobs.removeLast(); pending.decrementAndGet() }; saveJobs.addLast(job); pending.incrementAndGet(); if (!writerScheduled) { writerScheduled = true; lastFuture = writer.submit(ioSession, { synchronized(saveJobs) { saveJobs.clear(); pending.set(0); writerScheduled = false } }) { while (true) { val item = synchronized(saveJobs) { if (saveJobs.isEmpty()) { writerScheduled = false; null } else saveJobs.removeFirst() } ?: break; try { aggregate.set(if (item.world?.terminal == true) saves.settle(item.world, item.settings) else saves.checkpoint(item.world, item.settings)) } catch (e: Exception) { error.set("Progress could not be saved: ${e.message ?: "storage error"}") } finally { pending.decrementAndGet(); wakeRender() } } } } }
    }

    fun publish(performance: Boolean = false) {
        val value = aggregate.get(); val active = engine
        // Queue completions taken from the engine are added to the history, keeping the newest 12.
        active?.takeQueueCompletions()?.takeIf { it.isNotEmpty() }?.let { queueHistory = (queueHistory + it).takeLast(12) }
        val snapshot = UiSnapshot(world = active?.snapshot(), profile = value?.profile ?: ProfileState(), settings = settings, home = home, saving = busy(), error = error.get(), loaded = loaded, performance = performance, lastAction = notice, results = actionResults, queueHistory = queueHistory)
        // Listeners are called only when the new snapshot is not equal to the last one.
        if (snapshot != latest.get()) { latest.set(snapshot); onUi?.invoke(snapshot) }
    }

    // Waits a bounded time for the last write; failures are ignored.
    fun freezeAndFlush() { lifecycleStopped.set(true); process(); engine?.snapshot()?.let(::save); publish(); try { lastFuture?.get(2, TimeUnit.SECONDS) } catch (e: Exception) {} }
    fun dispose() { freezeAndFlush() }
}
