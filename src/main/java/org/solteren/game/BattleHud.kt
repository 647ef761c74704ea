/*
 * Builds the battle heads-up display and keeps it in step with the game state. It has a top strip
 * of resource labels, a stacked status slot and control buttons, plus a bottom context frame with
 * hero and auto-repair controls. update takes each UiSnapshot, refreshes labels and button texts,
 * then calls status, which shows one view of the stacked slot chosen by priority. feedback posts a
 * short message that a main-looper handler clears after 3.5 seconds, and dispose drops that
 * pending callback. The click lambdas read snapshot, displayedThreat and displayedWave, so taps
 * act on what was last shown.
 */
package org.solteren.game

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import org.solteren.sim.ActionQuotes
import org.solteren.sim.Endgame
import org.solteren.sim.EnemyTraits
import org.solteren.sim.Maps
import org.solteren.sim.PauseReason
import org.solteren.sim.Phase
import org.solteren.sim.WavePacing

internal class BattleHud(
  private val u: UiWidgets,
  onForecast: () -> Unit,
  onMenu: () -> Unit,
  onPause: () -> Unit,
  onSpeed: () -> Unit,
  onHero: () -> Unit,
  onCall: (Int) -> Unit,
  onPlan: () -> Unit,
  onThreat: (Long) -> Unit,
  private val onRetrySave: () -> Unit = {},
  onRepairToggle: () -> Unit = {},
) {
  // Queue emptiness as last drawn, so the plan icon is only swapped when it changes; null makes
  // the first update always set it.
  private var displayedQueueEmpty: Boolean? = null
  val top: LinearLayout = u.column().apply { setBackgroundColor(u.panel) }
  val bottom: LinearLayout = u.column().apply { setBackgroundColor(u.panel) }
  val context: FrameLayout = FrameLayout(u.context)
  // Grows past 48dp when large font scaling needs more room, for example scaledDensity 2 gives 52
  // pixels plus dp(4), and the larger value wins.
  val controlHeight: Int = maxOf(u.dp(48), (26 * u.context.resources.displayMetrics.scaledDensity + u.dp(4)).toInt())
  // Room for a 48dp strip plus three control rows, each with a 4dp gap, and 8dp of padding.
  private val contextHeight: Int = u.dp(48) + (controlHeight + u.dp(4)) * 3 + u.dp(8)
  private val idle: LinearLayout = u.column().apply { setPadding(u.dp(8), u.dp(4), u.dp(8), 0) }
  val credits: TextView = u.label(bold = true).apply { id = R.id.hud_credits }
  val gate: TextView = u.label(bold = true).apply { id = R.id.hud_gate }
  val objective: TextView = u.label(bold = true).apply { id = R.id.hud_objective }
  val forecast: Button = u.button("W1", R.id.hud_forecast, onForecast)
  val menu: ImageButton = u.iconButton(R.drawable.ic_menu, R.id.hud_menu, "Defense menu", onMenu)
  val pause: ImageButton = u.iconButton(R.drawable.ic_pause, R.id.hud_pause, "Pause defense", onPause)
  val speed: Button = u.button("1×", R.id.hud_speed, onSpeed)
  val hero: Button = u.button("Mara", R.id.hud_hero, onHero)
  val autoRepair: Button = u.button("", -1, onRepairToggle).apply {
    tag = "global-auto-repair"
    u.actionIcon(this, R.drawable.ic_auto_repair)
  }
  // The call button's click lambda reads this, so a tap sends the wave number the button showed;
  // update leaves it unchanged while the button is pressed.
  private var displayedWave = 1
  val call: Button = u.button("Next wave", R.id.hud_call) { onCall(displayedWave) }
  val remaining: Button = u.button("Wave progress", R.id.hud_remaining, onForecast)
  val plan: Button = u.button("Queue 0", R.id.hud_plan, onPlan)
  private var snapshot: UiSnapshot = UiSnapshot()
  // When the snapshot carries an error, a tap retries the save. Otherwise it opens the critical
  // tower whose id status stored in displayedThreat, or the forecast when that id is 0.
  private val threat: Button = u.button("", onTap = {
    if (snapshot.error != null) {
      onRetrySave()
    } else {
      val threat = displayedThreat
      if (threat == 0L) onForecast() else onThreat(threat)
    }
  }).apply { tag = "danger-warning" }
  private var displayedThreat = 0L
  private val bigWave: TextView = u.label(bold = true).apply {
    tag = "big-wave-warning"
    gravity = Gravity.CENTER
  }
  private val commander: TextView = u.label().apply {
    tag = "commander-health"
    gravity = Gravity.CENTER
  }
  // Its click listener is replaced on every feedback call.
  private val feedbackView: Button = u.button("", onTap = {}).apply {
    gravity = Gravity.CENTER
    tag = "game-feedback"
  }
  private var feedbackText = ""
  // Run id and queue item id of a queued purchase; update clears the message once that item leaves
  // the queue or the run changes.
  private var feedbackTarget: Pair<String, Long>? = null
  private var feedbackSpoken = ""
  private val handler = Handler(Looper.getMainLooper())
  // Posted by feedback; clears the message and redraws the status slot.
  private val clearFeedback = Runnable { feedbackText = ""; status() }

  init {
    forecast.textSize = 14f
    val leftLabels = u.row().apply { gravity = Gravity.CENTER_VERTICAL }
    listOf(credits, gate, objective, forecast).forEach { label ->
      label.gravity = Gravity.CENTER
      label.maxLines = 2
      label.includeFontPadding = false
      label.setPadding(u.dp(2), u.dp(2), u.dp(2), u.dp(2))
      leftLabels.addView(label, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
    }
    leftLabels.addView(menu, LinearLayout.LayoutParams(u.dp(48), LinearLayout.LayoutParams.MATCH_PARENT))
    top.addView(leftLabels, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, controlHeight))
    val centralStatus = u.row()
    val stateStack = FrameLayout(u.context)
    // Every stacked state starts hidden; status makes one visible at a time.
    listOf(remaining, threat, bigWave, commander, feedbackView).forEach {
      it.visibility = View.GONE
      it.textSize = 14f
      it.maxLines = 2
      it.ellipsize = TextUtils.TruncateAt.END
      stateStack.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }
    stateStack.setOnClickListener { onForecast() }
    centralStatus.addView(stateStack, LinearLayout.LayoutParams(0, controlHeight, 1f))
    speed.setPadding(u.dp(2), u.dp(2), u.dp(2), u.dp(2))
    // The forecast moves out of the label row into the state stack, so it becomes one more
    // alternative there. The stack is inserted before the last child, the menu button, with weight
    // 2 against 1 for each label.
    leftLabels.removeView(forecast)
    centralStatus.removeView(stateStack)
    leftLabels.addView(stateStack, leftLabels.childCount - 1, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2f))
    stateStack.addView(forecast, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    u.compactIcon(plan, R.drawable.ic_queue)
    u.compactIcon(call, R.drawable.ic_next_wave)
    buttons(idle, listOf(hero, autoRepair))
    u.add(idle, u.label("Tap free ground to build."))
    context.addView(idle, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    bottom.addView(context, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, contextHeight))
    buttons(top, listOf(pause, speed, plan, call))
    menu.contentDescription = "Open defense menu"
    // Each icon is bounded to 16dp and set as the top drawable, so it sits above the number.
    listOf(credits to R.drawable.ic_coin, gate to R.drawable.ic_shield, objective to R.drawable.ic_relay).forEach { (label, resource) ->
      val icon = u.context.getDrawable(resource)
      icon?.setBounds(0, 0, u.dp(16), u.dp(16))
      label.setCompoundDrawables(null, icon, null, null)
      label.textSize = 14f
    }
  }
  // true hides the idle hint panel, false shows it again.
  fun showContext(visible: Boolean) { idle.visibility = if (visible) View.GONE else View.VISIBLE }
  fun feedback(value: String, runId: String? = null, itemId: Long? = null, action: (() -> Unit)? = null) {
    // The message is linked to a queue item only when both ids are given; otherwise update never
    // clears it early.
    feedbackTarget = if (runId != null && itemId != null) runId to itemId else null
    feedbackView.setOnClickListener {
      action?.invoke()
      feedbackText = ""
      feedbackTarget = null
      status()
    }
    feedbackView.isClickable = action != null
    // With an action the view gets purchase styling, is clickable and reads a longer spoken text.
    // Without one it is a plain HUD button that only shows value.
    feedbackSpoken = if (action != null) {
      "Queued purchase. ${value.replace('\n', ' ')}. Tap to prioritize, keeping required earlier steps."
    } else value
    if (action != null) u.purchase(feedbackView, true) else u.hudButton(feedbackView)
    feedbackView.setSingleLine(false)
    feedbackView.maxLines = 2
    feedbackText = value
    // Removing the pending clear first gives each new message the full 3.5 seconds; a blank value
    // is not given a timer.
    handler.removeCallbacks(clearFeedback)
    if (value.isNotBlank()) handler.postDelayed(clearFeedback, 3500L)
    status()
  }

  fun dispose() = handler.removeCallbacks(clearFeedback)

  private fun status() {
    val world = snapshot.world
    // Picks placed, non-wrecked towers below 45% health and keeps the lowest ratio. The check
    // multiplies instead of dividing, so hp 40 of 100 gives 4000 < 4500 and counts, while 45 of
    // 100 does not.
    val worstTower = world?.towers
      ?.filter { it.cell != null && !it.wreck && it.hp * 100L < it.maxHp * 45L }
      ?.minByOrNull { it.hp.toDouble() / it.maxHp }
    // The tower aimed at by the first structural enemy with a positive target id; used only when
    // no tower is below 45%.
    val siegedTower = world?.enemies?.firstOrNull {
      EnemyTraits.structural(it.role) && (it.targetId ?: 0L) > 0L
    }?.targetId?.let { id -> world.towers.firstOrNull { it.id == id } }
    val criticalTower = worstTower ?: siegedTower
    displayedThreat = criticalTower?.id ?: 0L
    val nextBigWave = world?.let { Endgame.upcomingBigWave(it.nextPlan.index, it.waveLimit) }
    val boss = world?.enemies?.firstOrNull { it.stats.boss }
    val paused = world?.pauseReasons.orEmpty()
    // A save error always shows the threat view. Otherwise the priority is danger pause, critical
    // tower, feedback message, boss, upcoming big wave, then the forecast.
    val visible = if (snapshot.error != null) threat else when {
      paused.contains(PauseReason.DANGER) -> threat
      criticalTower != null -> threat
      feedbackText.isNotEmpty() -> feedbackView
      boss != null -> commander
      nextBigWave != null -> bigWave
      else -> forecast
    }
    listOf(remaining, threat, bigWave, commander, feedbackView, forecast).forEach {
      it.visibility = if (it === visible) View.VISIBLE else View.GONE
    }
    u.text(threat, when {
      snapshot.error != null -> "Save failed · Retry"
      // Integer division truncates, so 449 of 1000 shows 44%.
      worstTower != null -> "${UiPresenter.family(worstTower.family)} ${worstTower.hp * 100 / worstTower.maxHp}% HP · View"
      siegedTower != null -> "Siege targeting ${UiPresenter.family(siegedTower.family)} · Defend"
      else -> world?.dangerMessage ?: ""
    })
    u.text(feedbackView, feedbackText, feedbackSpoken)
    if (world != null && nextBigWave != null) {
      u.text(bigWave, "W$nextBigWave · big wave")
    }
    boss?.let {
      // Rounds up, so a boss at 1 of 1000 hp shows 1% rather than 0% until it dies.
      val percent = (it.hp * 100L + it.stats.hp - 1L) / it.stats.hp
      u.text(commander, "Commander W${it.wave} · ${percent}% HP")
    }
  }

  // The snapshot is stored even without a world, but then the method returns before anything is
  // redrawn, status included.
  fun update(s: UiSnapshot, ownsMenu: Boolean = false) {
    snapshot = s
    val world = s.world ?: return
    autoRepair.isSelected = world.automation.repairEnabled
    u.text(
      autoRepair,
      if (world.automation.repairEnabled) "${world.automation.repairThreshold}%" else "Off",
      "Global automatic repair ${
        if (world.automation.repairEnabled) "at ${world.automation.repairThreshold} percent health" else "off"
      }. Tap to toggle, including while paused."
    )
    // Selected marks an empty queue; the icon then changes to the check drawable.
    plan.isSelected = world.queue.isEmpty()
    if (displayedQueueEmpty != world.queue.isEmpty()) {
      displayedQueueEmpty = world.queue.isEmpty()
      u.compactIcon(plan, if (world.queue.isEmpty()) R.drawable.ic_skill_check else R.drawable.ic_queue)
    }
    feedbackTarget?.let { (runId, id) ->
      if (world.runId != runId || world.queue.none { it.id == id }) {
        feedbackText = ""
        feedbackTarget = null
      }
    }
    u.text(credits, UiPresenter.money(world.credits).toString(), "${world.credits} credits")
    u.text(gate, world.gateHp.toString(), "${world.gateHp} lives remaining out of 20")
    objective.visibility = if (Maps.get(world.mapId).objective != null) View.VISIBLE else View.GONE
    u.text(objective, world.objectiveHp.toString(), "Relay objective ${world.objectiveHp} of 500 health")
    u.text(forecast, "W${world.nextPlan.index}\n${UiPresenter.remainingEnemies(world)} left", "Forecast wave ${world.nextPlan.index}. ${UiPresenter.waveProgress(world)}")
    u.text(
      remaining,
      if (world.phase == Phase.PREPARATION) "Ready to deploy · Choose your defenses" else UiPresenter.waveProgress(world).substringBefore('\n')
    )
    // Owning the menu counts as paused for the icon and label, even when the world has no pause
    // reason.
    val paused = world.pauseReasons.isNotEmpty() || ownsMenu
    pause.setImageResource(if (paused) R.drawable.ic_play else R.drawable.ic_pause)
    pause.contentDescription =
      when {
        world.pauseReasons.contains(PauseReason.DANGER) -> "Acknowledge danger and resume"
        paused -> "Resume defense"
        else -> "Pause defense"
      }
    val effectiveSpeed = WavePacing.effective(world)
    // Highlights the button when automatic pacing overrides the chosen speed.
    speed.isSelected = effectiveSpeed != world.speedHalfUnits
    u.text(
      speed, "${effectiveSpeed.speedLabel()}×",
      "${if (effectiveSpeed != world.speedHalfUnits) "Automatic " else ""}speed ${effectiveSpeed.speedLabel()} times; selected ${world.speedHalfUnits.speedLabel()} times"
    )
    // While the button is held, its label and displayedWave stay fixed, so the tap launches the
    // wave that was shown.
    if (!call.isPressed) {
      displayedWave = world.nextPlan.index
      u.text(call, "W$displayedWave", "Next wave $displayedWave, ${ActionQuotes.earlyBonus(world)} bonus credits")
      // Disabled after the game ends, on stage completion, or once the next wave index passes
      // waveLimit.
      call.isEnabled = !world.terminal && world.phase != Phase.STAGE_COMPLETE && world.nextPlan.index <= world.waveLimit
    }
    // Counts towers with no cell, plus the hero when it is deployed but not placed, as defenders
    // waiting in the roster.
    val storedDefenders = world.towers.count { it.cell == null } + if (world.hero.deployed && world.hero.cell == null) 1 else 0
    u.text(hero, if (storedDefenders > 0) "Roster $storedDefenders" else "Mara", if (storedDefenders > 0) "$storedDefenders defenders ready for free redeployment" else "Mara hero actions")
    u.text(plan, if (world.queue.isNotEmpty()) world.queue.size.toString() else "", if (world.queue.isEmpty()) "Queue empty; no purchases waiting" else "Purchase queue, ${world.queue.size} entries, and automation")
    status()
  }

  private fun buttons(parent: LinearLayout, views: List<View>, height: Int = controlHeight) {
    val row = u.row()
    views.forEach { view ->
      row.addView(view, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
      val icon = view is ImageButton
      view.setPadding(u.dp(if (icon) 12 else 4), u.dp(if (icon) 12 else 2), u.dp(if (icon) 12 else 4), u.dp(if (icon) 12 else 2))
      (view as? TextView)?.apply {
        maxLines = 2
        gravity = Gravity.CENTER
      }
    }
    parent.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height))
  }

  // Speeds are stored in half units: 4 gives "2" and 3 gives "1.5".
  private fun Int.speedLabel(): String =
    if (this % 2 == 0) (this / 2).toString() else (this / 2.0).toString()
}
