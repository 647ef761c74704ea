/*
 * Builds the tower-picker grid for one ground cell: catalog families allowed by the mission become
 * price buttons with tinted icons, laid out in equal-width rows. Each button registers a bind
 * callback that re-reads the world and enables the button when placing there is available or can
 * be queued. A Mara button follows while the hero is undeployed and the mission allows it.
 */
package org.solteren.game

import android.view.View
import android.widget.LinearLayout

import org.solteren.sim.Action
import org.solteren.sim.Catalog
import org.solteren.sim.Cell
import org.solteren.sim.SpecialMissions
import org.solteren.sim.WorldState

internal class GroundBuildScreen(private val u: UiWidgets) {
    fun render(c: LinearLayout, cell: Cell, controlHeight: Int, world: () -> WorldState?, bind: (() -> Unit) -> Unit, onFamily: (String) -> Unit) {
        // Without a world, nothing at all is added to c.
        val ground = world() ?: return
        val families = Catalog.towers.keys.filter { SpecialMissions.allows(ground.config, it) }
        // Four or fewer families sit two per row; five become rows of four and one.
        val columns = if (families.size <= 4) 2 else 4
        families.chunked(columns).forEach { rowFamilies ->
            val row = u.row()
            rowFamilies.forEach { f ->
                val t = Catalog.towers.getValue(f)
                val button = u.button(t.price.toString()) { onFamily(f) }
                button.tag = "ground-build:$f"
                // mutate gives this icon its own state, so the tint does not spread to other uses
                // of the drawable.
                val icon = u.context.getDrawable(TowerIcons.family(f))!!.mutate()
                icon.setTint(u.ink)
                // setCompoundDrawables draws with the drawable's bounds, so they are set first.
                icon.setBounds(0, 0, u.dp(22), u.dp(22))
                button.setCompoundDrawables(null, icon, null, null)
                button.compoundDrawablePadding = u.dp(2)
                button.setPadding(u.dp(4), u.dp(2), u.dp(4), u.dp(2))
                button.textSize = 13f
                button.includeFontPadding = false
                button.contentDescription = "Preview ${t.name}, ${t.price} credits"
                u.weighted(row, button)
                // The callback reads the world when it runs, not the snapshot from render time.
                bind {
                    world()?.let { snapshot ->
                        val preview = UiPresenter.preview(Action.Place(f, cell), snapshot)
                        button.isEnabled = preview.available || preview.canQueue
                    }
                }
            }
            // Spacers fill short rows so buttons keep full-row widths; a row of one among four
            // columns gets three.
            repeat(columns - rowFamilies.size) {
                row.addView(View(u.context), LinearLayout.LayoutParams(0, 1, 1f))
            }
            u.add(c, row)
            row.layoutParams.height = controlHeight
        }
        // Mara reuses onFamily with the key "mara" instead of a tower family.
        if (!ground.hero.deployed && SpecialMissions.allows(ground.config, "mara")) {
            val mara = u.button("Mara · mobile hero") { onFamily("mara") }
            mara.tag = "ground-build:mara"
            u.add(c, mara)
        }
    }
}
