/*
 * Builds the queue's dependency view: one card per group from QueueDependencies, each with a drag
 * handle, first/last buttons, accessibility move actions and a dependency graph, followed by an
 * end-of-queue drop target. Every reorder path ends in move, which submits MoveQueueGroupBefore
 * with the group's first id, the id to insert before (null means the end) and all member ids. The
 * bind closure refreshes live data: it locks controls while an action is pending, then quotes each
 * item against a world projected through every earlier item and feeds the costs to graphs, labels
 * and the focused detail. Run-id checks make views left over from an older run do nothing.
 */
package org.solteren.game

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.TextView
import org.solteren.sim.Action
import org.solteren.sim.EconomySystem
import org.solteren.sim.PurchasePlans
import org.solteren.sim.QueueDependencies
import org.solteren.sim.QueueItem
import org.solteren.sim.Quote
import org.solteren.sim.WorldState
import org.solteren.sim.entityId
import org.solteren.sim.queueOwner

/**
 * world and pending are read at event time rather than captured, so the guards see the current
 * state; choose receives the id of a tapped graph node.
 */
internal class QueueGraphPanel(
    private val u: UiWidgets,
    private val world: () -> WorldState?,
    private val pending: () -> Boolean,
    private val submit: (Action, String) -> Unit,
    private val choose: (Long) -> Unit,
) {
    /**
     * The caller receives the refresh closure through bind and decides when it runs; the returned
     * QueueDrag carries the drag wiring for every card.
     */
    fun render(c: LinearLayout, w: WorldState, focused: Long?, bind: (() -> Unit) -> Unit, active: (Boolean) -> Unit): QueueDrag {
        val graph = QueueDependencies.graph(w)
        val groups = graph.groups()
        // A dropped item id is mapped to the group containing it; an id found in no group yields
        // null and no move.
        val drag = QueueDrag(w.runId, { item, group -> groups.firstOrNull { g -> g.any { it.id == item } }?.let { move(w, it, group) } }, active)
        val controls = mutableListOf<View>()
        val graphViews = mutableListOf<QueueDependencyGraphView>()
        val groupLabels = mutableListOf<Triple<TextView, List<QueueItem>, String>>()
        var focusText: TextView? = null
        u.expandable(c, "Graph guide") {
            u.add(it, u.label("# = actual priority · solid = prerequisite · dotted = selected plan’s kept order"))
            u.add(it, u.label("Drag a defender’s handle to move its whole plan. Credits save for the first ready purchase; XP/wave gates can be skipped."))
        }
        for ((groupIndex, group) in groups.withIndex()) {
            val key = group.first()
            val tower = w.towers.firstOrNull { it.id == entityId(key.action) }
            val family = tower?.family ?: (key.action as? Action.Place)?.family
            val owner = queueOwner(key.action)
            // A tower matched by entity id wins, so an upgrade of tower 3 at cell (0,4) reads like
            // "<family> <tier> · 1,5"; otherwise owner -1 and 0 get fixed names, and the rest read
            // as a purchase or a build.
            val subject = when {
                tower != null -> "${UiPresenter.family(tower.family)} ${tower.tier} · ${tower.cell?.let { "${it.x + 1},${it.y + 1}" } ?: "roster"}"
                owner == -1L  -> "Mara"
                owner == 0L   -> "Relay objective"
                family == null -> "Purchase"
                else -> "Build ${UiPresenter.family(family)}"
            }
            val card = u.card().apply { tag = "queue-group:${key.id}" }
            val header = u.row().apply { gravity = Gravity.CENTER_VERTICAL }
            // The handle's click is empty: it moves groups only by dragging or through its
            // accessibility actions.
            val handle = u.iconButton(R.drawable.ic_drag, -1, "Drag $subject, ${group.size} ${if (group.size == 1) "plan" else "plans"} together") {}.apply { tag = "queue-group-drag:${key.id}" }
            controls += handle
            drag.handle(handle, key.id)
            handle.setAccessibilityDelegate(object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(host: View, node: AccessibilityNodeInfo) {
                    super.onInitializeAccessibilityNodeInfo(host, node)
                    if (groupIndex > 0) node.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction(R.id.queue_move_up, "Move group earlier"))
                    if (groupIndex < groups.lastIndex) node.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction(R.id.queue_move_down, "Move group later"))
                }
                override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
                    if (pending()) return super.performAccessibilityAction(host, action, args)
                    // With groups A, B, C and B at index 1, "earlier" inserts before A's first id,
                    // and "later" looks up index 3, finds none and passes null, moving B to the
                    // end.
                    if (action == R.id.queue_move_up && groupIndex > 0) { move(w, group, groups[groupIndex - 1].first().id); return true }
                    // Moving later means inserting before the group that follows the next one
                    if (action == R.id.queue_move_down && groupIndex < groups.lastIndex) { move(w, group, groups.getOrNull(groupIndex + 2)?.first()?.id); return true }
                    return super.performAccessibilityAction(host, action, args)
                }
            })
            header.addView(handle, LinearLayout.LayoutParams(u.dp(48), u.dp(48)))
            val summary = u.label("${group.size} × $subject", true).apply { textSize = 14f }
            header.addView(summary, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Inserts before the first queued item outside this group; when the group holds every
            // item, null sends it to the end, which leaves the order unchanged.
            val first = u.iconButton(R.drawable.ic_top, -1, "Move all ${group.size} $subject plans first") { move(w, group, graph.items.firstOrNull { it.id !in group.map { g -> g.id } }?.id) }.apply { tag = "queue-group-first:${key.id}" }
            controls += first
            header.addView(first, LinearLayout.LayoutParams(u.dp(48), u.dp(48)))
            val last = u.iconButton(R.drawable.ic_bottom, -1, "Move all ${group.size} $subject plans last") { move(w, group, null) }.apply { tag = "queue-group-last:${key.id}" }
            controls += last
            header.addView(last, LinearLayout.LayoutParams(u.dp(48), u.dp(48)))
            card.addView(header)
            groupLabels += Triple(summary, group, "${group.size} × $subject")
            // Without touch exploration, the scroll is posted so the lookup runs later on the UI
            // thread; if no detail label with that tag exists by then, nothing scrolls.
            val graphView = QueueDependencyGraphView(u, graph, group, focused) { id ->
                choose(id)
                val talkback = (u.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager).isTouchExplorationEnabled
                if (!talkback) c.post { c.findViewWithTag<View>("queue-graph-detail:$id")?.let { it.requestRectangleOnScreen(Rect(0, 0, it.width, it.height), false) } }
            }
            graphViews += graphView
            u.add(card, graphView)
            // Only the card holding the focused item gets detail text; elsewhere focusText stays
            // null and the detail refresh is skipped.
            if (focused != null && group.any { it.id == focused }) {
                u.add(card, u.label(UiPresenter.actionName(group.first { it.id == focused }.action, w), true))
                focusText = u.label().apply { tag = "queue-graph-detail:$focused" }
                u.add(card, focusText)
            }
            u.add(c, card)
            // The last card passes null for the group below it.
            val below = groups.getOrNull(groupIndex + 1)?.first()?.id
            drag.target(card, key.id, below)
        }
        val end = u.label("↓ End of queue")
        drag.target(end, null)
        end.minHeight = u.dp(48)
        end.gravity = Gravity.CENTER
        u.add(c, end)
        bind {
            // While pending, an active drag is cancelled and every handle and button is disabled,
            // so no second reorder starts before the first resolves.
            val locked = pending()
            if (locked) drag.cancel()
            for (control in controls) control.isEnabled = !locked
            val state = world() ?: return@bind
            // A world from another run would give quotes for items this layout no longer shows.
            if (state.runId != w.runId) return@bind
            val quotes = mutableMapOf<Long, Quote>()
            val before = mutableMapOf<Long, WorldState>()
            var sim = state
            // For queue A, B: A is quoted against the current state, B against that state after
            // projecting A's purchase; before keeps the world each item starts from, for
            // queueEffect.
            for (item in graph.items) {
                before[item.id] = sim
                quotes[item.id] = EconomySystem.quote(item.action, sim)
                sim = PurchasePlans.projectedWorld(sim, listOf(item))
            }
            for (view in graphViews) view.update(state, quotes)
            for ((label, group, subject) in groupLabels) {
                // An item without a quote adds 0 to its group's total.
                val cost = group.sumOf { quotes[it.id]?.cost ?: 0L }
                u.resourceText(label, "$subject · $cost credits")
            }
            val item = graph.items.firstOrNull { it.id == focused } ?: return@bind
            // Positions are 1-based indexes into graph.items; a parent absent from items would
            // print as #0.
            val prerequisites = graph.parents(item.id).joinToString { parent -> "#${graph.items.indexOfFirst { it.id == parent } + 1}" }
            // Non-prerequisite edges into the item are its kept-order predecessors.
            val order = graph.edges.filter { it.to == item.id && !it.prerequisite }.joinToString { edge -> "#${graph.items.indexOfFirst { it.id == edge.from } + 1}" }
            // filterNotNull drops the kept-order line when there are no such edges; getValue is
            // safe because every graph item was quoted and recorded above.
            focusText?.let { u.resourceText(it, listOf(UiPresenter.queueLevels(item, state), "${quotes[item.id]?.cost ?: 0} credits · ${UiPresenter.queueReason(item, state, quotes.getValue(item.id))}", if (prerequisites.isEmpty()) "No queued prerequisites" else "Requires $prerequisites", order.takeIf { it.isNotEmpty() }?.let { "Kept after $it in this tower's plan" }, UiPresenter.queueEffect(item, state, before.getValue(item.id)), "Bulk move: ${graph.group(item.id).size} plans for this defender").filterNotNull().joinToString("\n")) }
        }
        return drag
    }
    /**
     * Both guards are re-checked at call time, so a stale button or drag from an earlier run, or
     * one fired while an action is pending, submits nothing.
     */
    private fun move(w: WorldState, group: List<QueueItem>, before: Long?) {
        if (!pending() && world()?.runId == w.runId) submit(Action.MoveQueueGroupBefore(group.first().id, before, group.map { it.id }), w.runId)
    }
}
