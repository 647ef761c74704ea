/*
 * Draws a queue of pending purchases as a grid of icon buttons, each with a priority number above
 * and a progress caption below, and joins them with connector lines from a dependency graph. The
 * constructor adds a full-size connector layer first, then one button and two labels per item, so
 * the lines sit beneath the icons. Measuring and laying out both call arrange, which picks the
 * column count, fills the shared positions map with cell centres and sizes the row gaps for
 * connector lanes. The connector layer reads that map when drawing, and update refreshes each
 * button's dimming and spoken description.
 */
package org.solteren.game

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign

import org.solteren.sim.Action
import org.solteren.sim.QueueDependencies
import org.solteren.sim.QueueItem
import org.solteren.sim.Quote
import org.solteren.sim.TowerSkills
import org.solteren.sim.TrainingTrack
import org.solteren.sim.WorldState

/**
 * Built only in code from the UI helper, the shown items, the current selection and a tap
 * callback, so it has no XML-inflatable constructor.
 */
@SuppressLint("ViewConstructor")
class QueueDependencyGraphView(
    private val u: UiWidgets,
    private val graph: QueueDependencies.Graph,
    private val items: List<QueueItem>,
    private val selected: Long?,
    private val select: (Long) -> Unit,
) : FrameLayout(u.context) {
    /**
     * Button per item id; insertion order follows the items list.
     */
    private val nodes = LinkedHashMap<Long, View>()
    private val priorities = mutableMapOf<Long, TextView>()
    private val captions = mutableMapOf<Long, TextView>()
    /**
     * Centre of each item's icon in board pixels. arrange rewrites it, and onLayout and the
     * connector layer both read it.
     */
    private val positions = mutableMapOf<Long, Pair<Float, Float>>()
    /**
     * Written by arrange and read when drawing, measuring and laying out; it stays within 1 to 6.
     */
    private var columns = 3

    /** Captions widen at large font scales. */
    private fun captionWidth(): Int = u.dp(if (resources.configuration.fontScale > 1.5f) 96 else 64)
    /** Port separation and caption width expand together. */
    private fun portOffset(): Int = maxOf(u.dp(36), captionWidth() / 2 + u.dp(4))
    /**
     * With normal font scale this is max(80, 36*2+8) = 80dp, so a 360dp board gets 4 columns; at
     * scale 2 the port offset becomes 52 and the cell 112dp, giving 3 columns.
     */
    private fun cellWidth(): Int = max(u.dp(80), portOffset() * 2 + u.dp(8))
    /**
     * Icon centre in the first row: below the priority band plus half of the 48dp icon.
     */
    private fun nodeY(): Float = (priorityHeight() + u.dp(24)).toFloat()
    private fun priorityHeight(): Int = maxOf(u.dp(20), priorities.values.maxOfOrNull { it.lineHeight + u.dp(4) } ?: 0)
    private fun captionHeight(): Int = maxOf(u.dp(24), captions.values.maxOfOrNull { it.lineHeight + u.dp(8) } ?: 0)
    /**
     * Priority band, 48dp icon, caption band and the connector gap below it.
     */
    private fun rowHeight(): Int = priorityHeight() + u.dp(48) + captionHeight() + u.dp(edgeGap)
    /**
     * Gap in dp below each row's captions, reserved for connector lanes.
     */
    private var edgeGap = 8

    /** Board-local edge layer; child views are added later so they remain above all connectors. */
    private val edges = object : View(u.context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = u.dp(2).toFloat() }
        override fun onDraw(canvas: Canvas) {
            // Edges whose ends are not both placed are skipped. Non-prerequisite edges are drawn
            // only when they touch the selected item, and then dashed.
            graph.edges.forEach { edge ->
                val from = positions[edge.from] ?: return@forEach; val to = positions[edge.to] ?: return@forEach
                val focused = edge.from == selected || edge.to == selected
                if (!edge.prerequisite && !focused) return@forEach
                paint.color = if (focused) u.ink else u.muted; paint.alpha = if (focused) 255 else 135
                paint.pathEffect = if (edge.prerequisite) null else android.graphics.DashPathEffect(floatArrayOf(u.dp(3).toFloat(), u.dp(4).toFloat()), 0f)
                // Every placed edge leaving a node in this edge's row is collected, and this
                // edge's index among them picks its lane. Lane 0 runs 4dp below the captions and
                // lane 2 runs 12dp below, so edges from one row do not overlap.
                val path = android.graphics.Path(); val horizontal = graph.edges.filter { positions[it.from]?.second == from.second && positions.containsKey(it.to) }
                val lane = horizontal.indexOf(edge).coerceAtLeast(0); val outY = from.second + u.dp(24) + captionHeight() + u.dp(4 * lane + 4); val inY = to.second + u.dp(24) + captionHeight() + u.dp(4)
                // A prerequisite to a neighbour cell in the same row is drawn as a short straight
                // arrow between the facing icon edges, pointing left or right toward the target.
                // The +1 absorbs float rounding in the cell width.
                if (to.second == from.second && edge.prerequisite && abs(to.first - from.first) <= width.toFloat() / columns + 1) {
                    val side = (to.first - from.first).sign; val toX = to.first - side * u.dp(24)
                    path.moveTo(from.first + side * u.dp(24), from.second); path.lineTo(toX, to.second); canvas.drawPath(path, paint)
                    canvas.drawLine(toX - side * u.dp(5), to.second - u.dp(3), toX, to.second, paint); canvas.drawLine(toX - side * u.dp(5), to.second + u.dp(3), toX, to.second, paint)
                    return@forEach
                }
                // A prerequisite that runs to the same row or a lower one leaves the icon's right
                // edge and drops into its lane. It crosses to the target's right port and ends 6dp
                // above the target centre, with a solid arrowhead pointing left into the icon.
                if (to.second >= from.second && edge.prerequisite) {
                    val outX = from.first + portOffset(); val inX = to.first + portOffset(); val toX = to.first + u.dp(24); val targetY = to.second - u.dp(6)
                    path.moveTo(from.first + u.dp(24), from.second); path.lineTo(outX, from.second); path.lineTo(outX, outY); path.lineTo(inX, outY); path.lineTo(inX, targetY); path.lineTo(toX, targetY); canvas.drawPath(path, paint)
                    paint.pathEffect = null; canvas.drawLine(toX + u.dp(5), targetY - u.dp(3), toX, targetY, paint); canvas.drawLine(toX + u.dp(5), targetY + u.dp(3), toX, targetY, paint)
                    return@forEach
                }
                // Any remaining edge, whether non-prerequisite or pointing to a higher row, is
                // drawn only while focused.
                if (!focused) return@forEach
                // These routes leave by the left side, run along the lane to a 4dp board margin,
                // then go up or down to the lane under the target's captions. They enter the
                // target from its left with an arrowhead pointing right.
                val outX = from.first - portOffset(); val inX = to.first - portOffset(); val marginX = u.dp(4).toFloat(); val toX = to.first - u.dp(24); val targetY = to.second
                path.moveTo(from.first - u.dp(24), from.second); path.lineTo(outX, from.second); path.lineTo(outX, outY); path.lineTo(marginX, outY); path.lineTo(marginX, inY); path.lineTo(inX, inY); path.lineTo(inX, targetY); path.lineTo(toX, targetY); canvas.drawPath(path, paint)
                paint.pathEffect = null; canvas.drawLine(toX - u.dp(5), targetY - u.dp(3), toX, targetY, paint); canvas.drawLine(toX - u.dp(5), targetY + u.dp(3), toX, targetY, paint)
            }
        }
    }

    init {
        // The connector layer is added before any node so it is drawn first. The board itself is
        // hidden from accessibility, leaving each button as the spoken element.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); addView(edges, LayoutParams(-1, -1))
        items.forEach { item ->
            nodes[item.id] = u.iconButton(icon(item.action), -1, "Queued purchase") { select(item.id) }.also {
                it.tag = "queue-node:${item.id}"; it.isSelected = item.id == selected; addView(it, LayoutParams(u.dp(48), u.dp(48)))
                // Shows the 1-based position of the item in the graph's item list, so the first
                // graph item reads "#1".
                priorities[item.id] = u.label("#${graph.items.indexOfFirst { i -> i.id == item.id } + 1}").apply { textSize = 10f; setPadding(0, 0, 0, 0); setBackgroundColor(u.panel); gravity = Gravity.CENTER; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO; addView(this, LayoutParams(u.dp(40), u.dp(24))) }
                // Caption shows the next step for the action, such as "2→3" for an upgrade from
                // tier 2. Skill learning shows the skill node's XP, or 0 if the node is unknown,
                // and other actions show nothing. Both labels are hidden from accessibility.
                captions[item.id] = u.label().apply { textSize = 12f; setPadding(0, 0, 0, 0); setBackgroundColor(u.panel); gravity = Gravity.CENTER; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO; u.resourceText(this, when (val a = item.action) { is Action.Upgrade -> "${a.tier}→${a.tier + 1}"; is Action.TrainTower -> "${a.expectedRank}→${a.expectedRank + 1}"; is Action.TrainHero -> "${a.expectedRank}→${a.expectedRank + 1}"; is Action.FitArmor -> "${a.expectedLevel}→${a.expectedLevel + 1}"; is Action.LearnSkill -> "${TowerSkills.nodes[a.nodeId]?.xp ?: 0L} XP"; else -> "" }); addView(this, LayoutParams(u.dp(64), u.dp(36))) }
            }
        }
    }

    private fun arrange(width: Int): Int {
        // Each item sits in the middle of its cell. Example: 4 columns of 90px put item 5 (column
        // 1, row 1) at x = 135.
        columns = (width / cellWidth()).coerceIn(1, 6); val columnWidth = width / columns.toFloat(); positions.clear(); positions += items.mapIndexed { i, item -> item.id to (columnWidth * (i % columns + 0.5f) to (nodeY() + (i / columns) * rowHeight())) }
        // The row with the most outgoing edges sets the gap at 4dp per lane plus 8. For example, 3
        // edges need 20dp.
        val crowded = graph.edges.filter { it.from in positions && it.to in positions }.groupBy { edge -> items.indexOfFirst { it.id == edge.from } / columns }.values.maxOfOrNull { it.size } ?: 0; val neededGap = max(8, crowded * 4 + 8)
        // The rerun keeps the same columns and row grouping, since neither depends on the gap, so
        // it returns without recursing again.
        if (edgeGap != neededGap) { edgeGap = neededGap; return arrange(width) }
        val rows = (items.size + columns - 1) / columns; val lastRow = rows - 1
        // The last row keeps its trailing gap only if one of its edges uses the lane below it.
        // That is any non-prerequisite edge, or a prerequisite reaching beyond the adjacent cell.
        val bottomReachesLane = graph.edges.any { edge -> positions[edge.from]?.let { from -> positions[edge.to]?.let { to -> val startRow = items.indexOfFirst { it.id == edge.from } / columns; startRow == lastRow && (!edge.prerequisite || abs(to.first - from.first) > columnWidth + 1) } } == true }
        // Otherwise the unused gap is trimmed, and an 8dp bottom margin is added.
        return rows * rowHeight() - (if (bottomReachesLane) 0 else u.dp(edgeGap)) + u.dp(8)
    }
    /**
     * Children get fixed sizes: 48dp icons, 40dp priority labels and captions no wider than a
     * column. The connector layer spans the whole board.
     */
    override fun onMeasure(wspec: Int, hspec: Int) { val w = MeasureSpec.getSize(wspec); val h = arrange(w); setMeasuredDimension(w, h); nodes.values.forEach { it.measure(MeasureSpec.makeMeasureSpec(u.dp(48), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(u.dp(48), MeasureSpec.EXACTLY)) }; priorities.values.forEach { it.measure(MeasureSpec.makeMeasureSpec(u.dp(40), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(priorityHeight(), MeasureSpec.EXACTLY)) }; captions.values.forEach { it.measure(MeasureSpec.makeMeasureSpec(minOf(w / columns, captionWidth()).coerceAtLeast(1), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(captionHeight(), MeasureSpec.EXACTLY)) }; edges.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)) }
    /**
     * arrange runs again with the final width so positions match what the connector layer draws.
     * Priority labels end at the icon's top edge, and captions start at its bottom edge.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) { arrange(r - l); edges.layout(0, 0, width, height); positions.forEach { (id, pos) -> val x = pos.first.toInt(); val y = pos.second.toInt(); val n = u.dp(24); nodes.getValue(id).layout(x - n, y - n, x + n, y + n); priorities.getValue(id).layout(x - u.dp(20), y - u.dp(24) - priorityHeight(), x + u.dp(20), y - u.dp(24)); val w = minOf(width / columns, captionWidth()); captions.getValue(id).layout(x - w / 2, y + n, x + w / 2, y + n + captionHeight()) } }

    /**
     * A quote must exist for every item still in the live queue. Items no longer in the queue keep
     * their earlier state.
     */
    fun update(w: WorldState, quotes: Map<Long, Quote>) {
        items.forEach { item ->
            val live = w.queue.firstOrNull { it.id == item.id } ?: return@forEach
            val ready = UiPresenter.queueReason(live, w, quotes.getValue(item.id))
            val prerequisites = graph.parents(item.id).map { parent -> "#${graph.items.indexOfFirst { it.id == parent } + 1}" }
            // Stale items are dimmed to 45%. The description lists prerequisites by priority
            // number, such as "Requires #1, #3."
            nodes.getValue(item.id).apply { alpha = if (live.status == "STALE") .45f else 1f; contentDescription = "Purchase ${graph.items.indexOfFirst { it.id == item.id } + 1}. ${UiPresenter.actionName(item.action, w)}. ${quotes[item.id]?.cost ?: 0L} credits. $ready." + (if (prerequisites.isEmpty()) " No queued prerequisites." else " Requires ${prerequisites.joinToString()}.") + " Tap for details and group movement." }
        }
    }

    companion object {
        /**
         * Power training uses the shredder icon and other tracks the skill-line icon. Actions not
         * listed fall back to the info icon.
         */
        fun icon(action: Action) = when (action) { is Action.Upgrade -> R.drawable.ic_upgrade; is Action.Specialize -> R.drawable.ic_branch; is Action.FitArmor -> R.drawable.ic_shield; is Action.Repair -> R.drawable.ic_repair; is Action.Recover -> R.drawable.ic_citadel; is Action.LearnSkill -> SpecializationGraph.skillIcon(action.family, action.nodeId); is Action.TrainTower -> if (action.track == TrainingTrack.POWER) R.drawable.ic_shredder else R.drawable.ic_skill_liner; is Action.TrainHero, is Action.DeployHero -> R.drawable.ic_watch; is Action.Place -> familyIcon(action.family); else -> R.drawable.ic_info }
        /**
         * Unknown family names fall back to the watch icon.
         */
        fun familyIcon(family: String) = when (family) { "mortar" -> R.drawable.ic_mortar; "shredder" -> R.drawable.ic_shredder; "coil" -> R.drawable.ic_coil; "lance" -> R.drawable.ic_lance; "pulse" -> R.drawable.ic_pulse; "relay" -> R.drawable.ic_relay; "citadel" -> R.drawable.ic_citadel; else -> R.drawable.ic_watch }
    }
}
