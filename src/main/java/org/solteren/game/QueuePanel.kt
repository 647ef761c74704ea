/*
 * Shows the planned purchase queue from a WorldState snapshot in one of two views: a dependency
 * graph built by QueueGraphPanel, or an exact priority list with delete buttons, drag handles,
 * accessibility move actions and a "Do next" button. Every change the user asks for goes out
 * through submit, tagged with the run id captured at render time; the panel never changes the
 * queue itself. A full rebuild happens through onChanged, while the lambdas handed to bind refresh
 * row text and enabled state between rebuilds. Selection, view mode, history expansion and drag
 * state live on the instance, so they survive rebuilds. Refreshes caused by a drag are posted to
 * the main looper so they run after the drag has finished.
 */
package org.solteren.game

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.TextView
import org.solteren.sim.Action
import org.solteren.sim.EconomySystem
import org.solteren.sim.PurchasePlans
import org.solteren.sim.QueueCompletion
import org.solteren.sim.WorldState

/**
 * When world returns null, render draws nothing. While pending returns true, list-mode changes are
 * blocked or disabled. The history default returns an empty list, which hides the completed
 * section.
 */
class QueuePanel(
    private val u: UiWidgets,
    private val world: () -> WorldState?,
    private val submit: (Action, String) -> Unit,
    private val pending: () -> Boolean,
    private val onAutomation: () -> Unit,
    private val onChanged: () -> Unit,
    private val history: () -> List<QueueCompletion> = { emptyList() },
) {
    // Used only to post onChanged, so the rebuild runs after the drag or drop callback that asked
    // for it has returned.
    private val main = Handler(Looper.getMainLooper())
    // Holds the controller created by the most recent render, in either view, so cancelDrag can
    // stop it.
    private var dragController: QueueDrag? = null
    private var historyExpanded = false
    // Written only by the drag callbacks and by cancelDrag; read-only from outside.
    var dragging = false
        private set
    var graphMode = true
    // Queue item id of the expanded row, or null. Graph mode drops it once the item leaves the
    // queue; in list mode a stale id matches no row.
    var selected: Long? = null
        private set

    // The flag is cleared before cancel runs. If cancel reports the end of the drag through its
    // callback, wasDragging is already false, so no extra refresh is posted.
    fun cancelDrag() {
        dragging = false
        dragController?.cancel()
        dragController = null
    }

    fun clearSelection() {
        selected = null
        cancelDrag()
    }

    // Appends views to c. Lambdas passed to bind are kept by the caller and run later to refresh
    // live state. Returns at once if there is no world.
    fun render(c: LinearLayout, bind: (() -> Unit) -> Unit) {
        val w = world() ?: return
        val hdr = u.row().apply { gravity = Gravity.CENTER_VERTICAL }
        hdr.addView(u.label("${w.queue.size} planned", bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        hdr.addView(
            u.iconButton(R.drawable.ic_auto_repair, R.id.tactical_more, "Queue automation settings", onAutomation),
            LinearLayout.LayoutParams(u.dp(48), u.dp(48)),
        )
        val toggle = u.row()
        // Any drag is cancelled before the mode changes, because the rebuild throws away the views
        // the current controller is tracking.
        toggle.addView(u.iconButton(R.drawable.ic_branch, contentDescription = "Dependency graph") {
            cancelDrag(); graphMode = true; onChanged()
        }.apply { tag = "queue-view-graph"; isSelected = graphMode }, LinearLayout.LayoutParams(u.dp(48), u.dp(48)))
        toggle.addView(u.iconButton(R.drawable.ic_queue, contentDescription = "Exact priority list") {
            cancelDrag(); graphMode = false; onChanged()
        }.apply { tag = "queue-view-list"; isSelected = !graphMode }, LinearLayout.LayoutParams(u.dp(48), u.dp(48)))
        hdr.addView(toggle, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        u.add(c, hdr)
        u.add(c, u.label(if (graphMode)
            "Tap a plan to inspect or delete."
        else
            "Priority runs top to bottom. XP/wave gates can be skipped; credits save for the first ready purchase."))
        // Completions are listed in the order history returns them; the label says earliest first,
        // and numbering starts at 1.
        val completions = history()
        if (completions.isNotEmpty()) {
            val marker = if (historyExpanded) "▾" else "▸"
            u.add(c, u.button("$marker Completed · ${completions.size} recent") {
                historyExpanded = !historyExpanded
                onChanged()
            }.apply { tag = "queue-history" })
            if (historyExpanded) {
                u.add(c, u.label("Earliest first · this session"))
                completions.forEachIndexed { i, item ->
                    u.add(c, u.label().also { view ->
                        val auto = if (item.automatic) "Auto · " else ""
                        // Cells are zero-based, so x=0, y=2 shows as "tile 1, 3"; completions
                        // without a cell show no tile text.
                        val tile = item.cell?.let { " · tile ${it.x + 1}, ${it.y + 1}" }.orEmpty()
                        u.resourceText(view, "✓ ${i + 1}. $auto${UiPresenter.actionName(item.item.action, w, item.family)}" +
                            "$tile · ${item.cost} credits")
                    })
                }
            }
        }
        if (w.queue.isEmpty()) {
            u.add(c, u.label("Nothing waiting."))
            return
        }
        if (graphMode) {
            // Clears a selection whose item has left the queue since the last render.
            selected = selected?.takeIf { id -> w.queue.any { it.id == id } }
            dragController = QueueGraphPanel(u, world, pending, submit) { id ->
                selected = if (selected == id) null else id
                onChanged()
            }.render(c, w, selected, bind, { nowDragging ->
                val wasDragging = dragging
                dragging = nowDragging
                if (wasDragging && !nowDragging) main.post { onChanged() }
            })
            return
        }
        u.add(c, u.section("Waiting purchases"))
        val controller = QueueDrag(w.runId, { dragged, insertBefore ->
            val current = world()
            if (!pending() && current != null && current.runId == w.runId &&
                current.queue.any { it.id == dragged }) {
                val oldIndex = current.queue.indexOfFirst { it.id == dragged }
                // Inserting before the item just below the dragged one leaves the order as it is.
                // In [A, B, C], dropping A with insertBefore = B returns without submitting.
                val oldNeighbour = current.queue.getOrNull(oldIndex + 1)?.id
                // Dropping onto your current slot (or the one below it) has no
                // observable effect — don't submit a command that can never land.
                if (insertBefore == dragged || oldNeighbour == insertBefore) return@QueueDrag
                // A null insertBefore means the end-of-queue target; any other id must still be in
                // the queue.
                if (insertBefore == null || current.queue.any { it.id == insertBefore }) {
                    submit(Action.MoveQueueBefore(dragged, insertBefore), w.runId)
                } else {
                    // The drop target is no longer in the queue; refresh once
                    // the drag has unwound.
                    main.post { onChanged() }
                }
            }
        }, { nowDragging ->
            val wasDragging = dragging
            dragging = nowDragging
            // Refresh only after the drag transaction has ended.
            if (wasDragging && !nowDragging) main.post { onChanged() }
        })
        dragController = controller
        val rows = mutableMapOf<Long, Row>()
        // Builds the rows once per render. Title, cost, reason and levels are left empty here and
        // filled in by the bind lambda further down.
        w.queue.forEachIndexed { index, item ->
            val itemCol = u.column().apply { setPadding(0, u.dp(6), 0, u.dp(6)) }
            val topLine = u.row().apply { gravity = Gravity.CENTER_VERTICAL }
            val handle = u.iconButton(R.drawable.ic_drag, contentDescription = "Drag to reorder purchase ${index + 1}") {}.apply {
                tag = "queue-drag:${item.id}"
            }
            controller.handle(handle, item.id)
            // Gives screen-reader users single-step moves. The first row has no "Move earlier" and
            // the last has no "Move later"; each move submits MoveQueue with -1 or +1.
            handle.accessibilityDelegate = object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    if (index > 0) info.addAction(AccessibilityNodeInfo.AccessibilityAction(R.id.queue_move_up, "Move earlier"))
                    if (index < w.queue.lastIndex) info.addAction(AccessibilityNodeInfo.AccessibilityAction(R.id.queue_move_down, "Move later"))
                }

                override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
                    // Handled only when no command is pending; anything else goes to the default
                    // handling.
                    if (!pending() && (action == R.id.queue_move_up || action == R.id.queue_move_down)) {
                        submit(Action.MoveQueue(item.id, if (action == R.id.queue_move_up) -1 else 1), w.runId)
                        return true
                    }
                    return super.performAccessibilityAction(host, action, args)
                }
            }
            val row = u.column().apply {
                tag = "queue:${item.id}"
                minimumHeight = u.dp(64)
                isClickable = true
                isFocusable = true
                setPadding(u.dp(2), u.dp(4), u.dp(2), u.dp(4))
                // Tapping toggles this row's selection and rebuilds, so the detail label and "Do
                // next" button appear or disappear.
                setOnClickListener { selected = if (selected == item.id) null else item.id; onChanged() }
            }
            val top = u.row().apply { gravity = Gravity.CENTER_VERTICAL }
            val title = u.label(bold = true).apply { textSize = 15f }
            val cost = u.label(bold = true).apply {
                textSize = 15f
                gravity = Gravity.END
            }
            top.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            top.addView(cost, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            row.addView(top)
            val reason = u.label().apply { textSize = 13f; setTextColor(u.muted) }
            row.addView(reason)
            val levels = u.label().apply { textSize = 13f }
            row.addView(levels)
            val remove = u.iconButton(R.drawable.ic_close, contentDescription = "Delete purchase ${index + 1}") {
                submit(Action.RemoveQueue(item.id), w.runId)
            }.apply { tag = "queue-delete:${item.id}" }
            topLine.addView(remove, LinearLayout.LayoutParams(u.dp(48), u.dp(48)))
            topLine.addView(row, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            topLine.addView(handle, LinearLayout.LayoutParams(u.dp(48), u.dp(64)))
            // Each row is a drop target and also passes the id of the item after it, or null on
            // the last row.
            controller.target(topLine, item.id, w.queue.getOrNull(index + 1)?.id)
            itemCol.addView(topLine)
            // While a command is pending, any drag is cancelled and delete and drag are disabled;
            // they are enabled again when pending clears.
            bind { if (pending()) controller.cancel(); remove.isEnabled = !pending(); handle.isEnabled = !pending() }
            // Only the selected row gets a detail label, stored in Row.detail for the refresh. The
            // first row gets no "Do next" because it is already first.
            val effect = if (selected == item.id) {
                row.isSelected = true
                u.label().also { detail ->
                    detail.tag = "queue-effect:${item.id}"
                    u.add(itemCol, detail)
                }.also {
                    // Required earlier steps still run before a prioritised item.
                    if (index > 0) {
                        val button = u.button("Do next") {
                            submit(Action.PrioritizeQueue(item.id), w.runId)
                        }.apply { tag = "queue-next:${item.id}" }
                        button.contentDescription =
                            "Do ${UiPresenter.actionName(item.action, w)} next, keeping its required earlier steps"
                        u.add(itemCol, button)
                    }
                }
            } else null
            // Keeps the text views by item id so the refresh lambda can update them without
            // rebuilding the rows.
            rows[item.id] = Row(title, cost, reason, levels, effect)
            c.addView(itemCol)
            // A 1 dp divider after each item.
            c.addView(View(u.context).apply { setBackgroundColor(Color.rgb(75, 51, 24)) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, u.dp(1)))
        }
        // Refresh row text, projecting the world forward past each earlier purchase.
        bind {
            // Each item is quoted against a world projected past every earlier item. With queue
            // [A, B, C], A is priced on the live world, B after A and C after A and B. Target,
            // reason and levels still use the live world.
            val live = world()
            if (live != null) {
                var state: WorldState = live
                live.queue.forEachIndexed { index, item ->
                    val quote = EconomySystem.quote(item.action, state)
                    rows[item.id]?.let { row ->
                        val target = UiPresenter.queueTarget(item, live)
                        val why = UiPresenter.queueReason(item, live, quote)
                        u.text(row.title, UiPresenter.actionName(item.action, live))
                        u.resourceText(row.cost, "${quote.cost} credits")
                        u.resourceText(row.summary, "$target · $why")
                        val requiredLevels = UiPresenter.queueLevels(item, live)
                        row.levels.visibility = if (requiredLevels == null) View.GONE else View.VISIBLE
                        u.text(row.levels, requiredLevels.orEmpty())
                        row.detail?.let { u.resourceText(it, UiPresenter.queueEffect(item, live, state)) }
                        (row.title.parent.parent as View).contentDescription =
                            "Purchase ${index + 1}. ${row.title.text}. ${quote.cost} credits. $target. " +
                                "${requiredLevels.orEmpty()}. $why. Tap for purchase details."
                    }
                    // Advances the projection by this item, so later quotes and effects account
                    // for it.
                    state = PurchasePlans.projectedWorld(state, listOf(item))
                }
            }
        }
        // A drop target with a null id; a drop here moves the dragged item to the end of the
        // queue.
        val endDrop = u.label("↓ End of queue")
        controller.target(endDrop, null)
        endDrop.minHeight = u.dp(48)
        endDrop.gravity = Gravity.CENTER
        u.add(c, endDrop)
    }

    // View references for one list row. detail is non-null only for the selected row.
    private data class Row(
        val title: TextView,
        val cost: TextView,
        val summary: TextView,
        val levels: TextView,
        val detail: TextView?,
    )
}
