/*
 * Lays out one tower family's role branches and skill nodes as 48dp icon buttons at hand-computed
 * positions, with a full-size child view drawing connecting lines behind them. The init block
 * creates a button and a 16dp status flag for every branch and node, keyed by the same id in
 * controls and status. Branch keys carry a "branch:" prefix so they cannot clash with skill ids in
 * the shared maps or in selected. onLayout fills positions, which the edge view reads when
 * drawing. update, called with tower and world state, sets flags, dimming and spoken text, then
 * redraws the edges against the learned set.
 */
package org.solteren.game

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import org.solteren.sim.Action
import org.solteren.sim.EconomySystem
import org.solteren.sim.PurchasePlans
import org.solteren.sim.TowerEvolution
import org.solteren.sim.TowerSkills
import org.solteren.sim.TowerState
import org.solteren.sim.WorldState

/** Compact spatial skill poster for role branches and tier skill trees. */
internal class SpecializationGraph(
    private val u: UiWidgets,
    private val family: String,
    private val selected: String?,
    private val choose: (String) -> Unit,
) : FrameLayout(u.context) {
    /**
     * Skill nodes for this family; each one gets a button and flag keyed by its bare id.
     */
    private val nodes = TowerSkills.available(family)
    /**
     * Branches with a null parent are treated as roots and the rest as children of a root.
     */
    private val branches = TowerEvolution.options.values.filter { it.family == family }
    /**
     * Button centers are written only in onLayout, so edges drawn before the first layout skip
     * every line through the return@forEach guards.
     */
    private val positions = mutableMapOf<String, Pair<Float, Float>>()
    private val controls = mutableMapOf<String, View>()
    private val status = mutableMapOf<String, ImageView>()
    /**
     * Replaced on each update; until the first update every skill edge draws muted at the low
     * alpha.
     */
    private var learned: Set<String> = emptySet()
    /**
     * Added as the first child in init, so FrameLayout draws it beneath every button.
     */
    private val edges = object : View(u.context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = u.dp(2).toFloat(); style = Paint.Style.STROKE
        }

        override fun onDraw(canvas: Canvas) {
            // Draws one line from each child branch to its parent, skipping any branch whose
            // parent has no position.
            branches.filter { it.parent != null }.forEach { branch ->
                val from = positions["branch:${branch.parent}"] ?: return@forEach
                val to = positions["branch:${branch.id}"] ?: return@forEach
                paint.color = u.muted; paint.alpha = 150
                canvas.drawLine(from.first, from.second, to.first, to.second, paint)
            }
            nodes.forEach { node ->
                TowerSkills.parents(node, family).forEach { parent ->
                    val from = positions[parent] ?: return@forEach
                    val to = positions[node.id] ?: return@forEach
                    // Setting color resets alpha, so alpha must follow it; for example, a learned
                    // parent and an unlearned child draw in ink at alpha 100.
                    paint.color = if (parent in learned) u.ink else u.muted
                    paint.alpha = if (node.id in learned) 230 else 100
                    canvas.drawLine(from.first, from.second, to.first, to.second, paint)
                }
            }
        }
    }

    init {
        // The lowest row is centered at 206dp, so its 48dp buttons end at 230dp, inside this
        // height.
        minimumHeight = u.dp(HEIGHT_DP)
        addView(edges, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        branches.forEach { branch ->
            val id = "branch:${branch.id}"
            // Roots get the branch icon, children on lane 0 the lance, and children on any other
            // lane the coil.
            val icon = when {
                branch.parent == null -> R.drawable.ic_branch
                TowerEvolution.lane(branch.id) == 0 -> R.drawable.ic_lance
                else -> R.drawable.ic_coil
            }
            // Tapping passes the prefixed key, the same form that selected is compared against.
            val button = u.iconButton(icon, -1, branch.name) { choose(id) }
                .apply { tag = "branch-node:${branch.id}"; isSelected = id == selected }
            controls[id] = button
            addView(button, LayoutParams(u.dp(48), u.dp(48)))
            // The flag is hidden from accessibility because update puts its state into the
            // button's contentDescription.
            val flag = ImageView(u.context).apply {
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                setBackgroundColor(u.panel)
            }
            status[id] = flag
            addView(flag, LayoutParams(u.dp(16), u.dp(16)))
        }
        nodes.forEach { node ->
            val button = u.iconButton(icon(node.id), -1, node.name) { choose(node.id) }
                .apply { tag = "skill-node:${node.id}"; isSelected = node.id == selected }
            controls[node.id] = button
            addView(button, LayoutParams(u.dp(48), u.dp(48)))
            val flag = ImageView(u.context).apply {
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                setBackgroundColor(u.panel)
            }
            status[node.id] = flag
            addView(flag, LayoutParams(u.dp(16), u.dp(16)))
        }
    }

    private fun icon(id: String): Int = skillIcon(family, id)

    /**
     * super.onLayout runs first, then each button and flag computed below is laid out again at its
     * own spot.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val columnWidth = width / 3f
        val size = u.dp(48)
        // Root i is centered at width*(i+0.5)/2 and its child j at width*(2i+j+0.5)/4; with width
        // 400, root 0 sits at 100 and its children at 50 and 150.
        branches.filter { it.parent == null }.forEachIndexed { i, root ->
            place(size, "branch:${root.id}", width * (i + 0.5f) / 2f, u.dp(30).toFloat())
            branches.filter { it.parent == root.id }.forEachIndexed { j, child ->
                place(size, "branch:${child.id}", width * (i * 2 + j + 0.5f) / 4f, u.dp(86).toFloat())
            }
        }
        listOf("weapon", "structure", "stealth").forEachIndexed { column, category ->
            nodes.filter { it.category == category }.forEachIndexed { index, node ->
                val ratio = if (index == 0) 0.5f else if (index == 1) 0.25f else 0.75f
                val x = columnWidth * (column + ratio)
                val y = u.dp(if (index == 0) 150 else 206).toFloat()
                positions[node.id] = x to y
                // Does the same centering arithmetic as place, inline.
                controls.getValue(node.id).layout((x - size / 2).toInt(), (y - size / 2).toInt(), (x - size / 2).toInt() + size, (y - size / 2).toInt() + size)
                val s = u.dp(16)
                // The flag's top-left corner sits 12dp in from the button's bottom-right corner,
                // so the 16dp flag overhangs it by 4dp.
                status.getValue(node.id).layout((x + size / 2 - u.dp(12)).toInt(), (y + size / 2 - u.dp(12)).toInt(), (x + size / 2 - u.dp(12)).toInt() + s, (y + size / 2 - u.dp(12)).toInt() + s)
            }
        }
        // Redraws the lines at the new positions.
        edges.invalidate()
    }

    /**
     * Centers a size-square button on (x, y) and records that center for the edge view.
     */
    private fun place(size: Int, id: String, x: Float, y: Float) {
        positions[id] = x to y
        val left = (x - size / 2).toInt()
        val top = (y - size / 2).toInt()
        controls.getValue(id).layout(left, top, left + size, top + size)
        val flag = u.dp(16)
        val flagLeft = (x + size / 2 - u.dp(12)).toInt()
        val flagTop = (y + size / 2 - u.dp(12)).toInt()
        status.getValue(id).layout(flagLeft, flagTop, flagLeft + flag, flagTop + flag)
    }

    fun update(t: TowerState, w: WorldState) {
        learned = t.skills.toSet()
        // Every branch and skill action for this tower goes to reservations together; each is
        // looked up again below with an action built from the same arguments, falling back to a
        // fresh quote when no plan matches.
        val actions = branches.map { Action.Specialize(t.id, it.id, t.tier, t.family, t.branch) } + nodes.map {
            Action.LearnSkill(t.id, it.id, t.family, t.skills)
        }
        val plans = PurchasePlans.reservations(actions, w)
        branches.forEach { branch ->
            val controlId = "branch:${branch.id}"
            // A branch also counts as chosen when it is the root of the tower's current branch.
            val selectedBranch = t.branch == branch.id || TowerEvolution.root(t.branch) == branch.id
            // Only queue entries not marked STALE that specialize this same tower into this branch
            // count.
            val queued = w.queue.any { it.status != "STALE" && (it.action as? Action.Specialize)?.let { a -> a.id == t.id && a.branch == branch.id } == true }
            val action = Action.Specialize(t.id, branch.id, t.tier, t.family, t.branch)
            val preview = UiPresenter.preview(action, w, plans[action])
            val quote = plans[action]?.quote ?: EconomySystem.quote(action, w)
            val available = quote.rejection == null || preview.canQueue
            // Checks run in order: chosen, queued, locked, short of credits, buyable. With no
            // rejection, cost 120 and 80 credits, the coin shows and the text says "40 credits
            // missing".
            status.getValue(controlId).setImageResource(when {
                selectedBranch -> R.drawable.ic_skill_check
                queued -> R.drawable.ic_clock
                !available -> R.drawable.ic_skill_lock
                quote.cost > w.credits -> R.drawable.ic_coin
                else -> R.drawable.ic_skill_plus
            })
            // Dims to 0.65 only when the branch is neither chosen, available nor the selected key.
            controls.getValue(controlId).alpha = if (selectedBranch || available || controlId == selected) 1f else 0.65f
            controls.getValue(controlId).contentDescription = "${branch.name}. Role branch. ${when { selectedBranch -> "Chosen"; queued -> "Queued"; quote.rejection != null -> quote.rejection; quote.cost > w.credits -> "${quote.cost - w.credits} credits missing"; else -> "Available" }}. ${branch.role}"
        }
        nodes.forEach { node ->
            val done = node.id in learned
            val queued = w.queue.any { it.status != "STALE" && (it.action as? Action.LearnSkill)?.let { a -> a.id == t.id && a.nodeId == node.id } == true }
            val action = Action.LearnSkill(t.id, node.id, t.family, t.skills)
            val preview = UiPresenter.preview(action, w, plans[action])
            val quote = plans[action]?.quote ?: EconomySystem.quote(action, w)
            val cost = quote.cost
            // A rejected quote still counts as available when the preview allows queueing.
            val available = quote.rejection == null || preview.canQueue
            status.getValue(node.id).setImageResource(when {
                done -> R.drawable.ic_skill_check
                queued -> R.drawable.ic_clock
                !available -> R.drawable.ic_skill_lock
                cost > w.credits -> R.drawable.ic_coin
                else -> R.drawable.ic_skill_plus
            })
            controls.getValue(node.id).alpha = if (done || available || node.id == selected) 1f else 0.65f
            // A preview reason outranks the generic Available or Unavailable text.
            controls.getValue(node.id).contentDescription = "${node.name}. ${if (done) "Learned" else if (queued) "Queued" else preview.reason ?: if (available) "Available" else "Unavailable"}. ${node.description}"
        }
        // Recolors the skill edges for the new learned set.
        edges.invalidate()
    }

    companion object {
        /**
         * Minimum height in dp, converted with u.dp in init.
         */
        const val HEIGHT_DP = 238
        /** Icon for a skill graph node, keyed by family foundation and node id. */
        fun skillIcon(family: String, id: String): Int {
            // The family's foundation id shares the watch icon with "weapon".
            val foundation = TowerSkills.foundation(family)
            // The first weapon node that has parents gets the lance; when there is none this is
            // null and never equals an id.
            val firstWeaponChild = TowerSkills.available(family).firstOrNull { it.category == "weapon" && it.parents.isNotEmpty() }?.id
            return when (id) {
                "weapon", foundation -> R.drawable.ic_watch
                "structure", "structure_mount" -> R.drawable.ic_shield
                "stealth", "stealth_veil" -> R.drawable.ic_stealth
                "structure_shell" -> R.drawable.ic_citadel
                "structure_liner" -> R.drawable.ic_skill_liner
                "stealth_servos" -> R.drawable.ic_coil
                "stealth_workshop" -> R.drawable.ic_repair
                firstWeaponChild -> R.drawable.ic_lance
                else -> R.drawable.ic_shredder
            }
        }
    }
}
