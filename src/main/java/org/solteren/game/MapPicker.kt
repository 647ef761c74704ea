/*
 * Builds and shows a full-width black dialog for choosing a map, choosing random, or, in
 * expedition mode, only viewing a fixed two-map route. Each selectable choice calls onSelect with
 * a map id, or with null for random, and then dismisses the dialog. Only one dialog is tracked in
 * active, and show closes any earlier one before building a new one. The card grid first renders
 * with two columns, and after each layout it may rebuild with three columns when there is enough
 * width.
 */
package org.solteren.game

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import org.solteren.sim.Maps

internal class MapPicker(private val activity: Activity, private val u: UiWidgets) {
    /**
     * The open dialog, or null. It is shared by dismiss, the dismiss listener and the deferred
     * grid rebuild to check whether a dialog is still the current one.
     */
    private var active: Dialog? = null

    fun dismiss() {
        active?.dismiss()
        active = null
    }

    fun show(
        random: Boolean,
        mapId: String,
        expedition: Boolean = false,
        maze: Boolean = false,
        onSelect: (String?) -> Unit
    ) {
        dismiss()
        val dialog = Dialog(activity)
        active = dialog
        // The identity check stops a late dismiss from an older dialog from clearing active after
        // a newer dialog has replaced it.
        dialog.setOnDismissListener { if (active === dialog) active = null }
        val root = u.column()
        root.setPadding(u.dp(12), u.dp(8), u.dp(12), u.dp(12))
        root.setBackgroundColor(Color.BLACK)
        val header = u.row()
        header.gravity = Gravity.CENTER_VERTICAL
        header.addView(
            u.heading(if (expedition) "Expedition route" else "Choose map"),
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        )
        header.addView(u.button("Close") { dialog.dismiss() }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        root.addView(header)
        // Expedition mode shows a fixed route label and no random button.
        if (expedition) u.add(root, u.label("Pine Relay → Basalt Works · keep your experienced roster")) else {
            val auto = u.button("Random · ${Maps.selectable.size} maps") { onSelect(null); dialog.dismiss() }
            auto.tag = "map-random"
            u.select(auto, "Random · ${Maps.selectable.size} maps", random)
            u.add(root, auto)
            u.add(root, u.label("A new map is chosen when you start."))
        }
        u.add(root, u.label("● Entrance   ■ Gate   ○ Relay"))
        u.add(
            root,
            u.label(if (maze) "Maze routes on empty ground · towers can redirect them" else "Road routes · arrows show travel direction")
        )
        val grid = u.column()
        // This starts at 0 so the first renderGrid(2) call always builds the grid.
        var columns = 0
        // Expedition mode lists only the two route maps, not the selectable set.
        val definitions = if (expedition) listOf(Maps.pine, Maps.basalt) else Maps.selectable
        // Rebuilds the card grid only when the column count changes
        fun renderGrid(count: Int) {
            if (count != columns) {
                columns = count
                grid.removeAllViews()
                definitions.chunked(columns).forEach { rowMaps ->
                    val row = u.row()
                    rowMaps.forEach { definition ->
                        val card = u.card()
                        card.tag = "map-card:${definition.id}"
                        val name = u.button(definition.title) {
                            if (!expedition) {
                                onSelect(definition.id); dialog.dismiss()
                            }
                        }
                        // The title is highlighted only when this exact map is chosen and random
                        // is off, and never in expedition mode.
                        u.select(name, definition.title, !expedition && !random && mapId == definition.id)
                        // In expedition mode the cards are read-only: the title button is disabled
                        // and no card click listener is set.
                        name.isEnabled = !expedition
                        name.textSize = 13f
                        name.setPadding(u.dp(4), u.dp(4), u.dp(4), u.dp(4))
                        card.addView(name, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                        card.addView(
                            MapPreview(activity, definition, maze),
                            LinearLayout.LayoutParams(MATCH_PARENT, u.dp(if (columns == 3) 144 else 160))
                        )
                        val description = u.label(Maps.description(definition.id))
                        description.textSize = 12f
                        description.setTextColor(u.muted)
                        card.addView(description)
                        card.addView(
                            u.label(
                                "${definition.entries.size} entrance${if (definition.entries.size == 1) "" else "s"}${if (definition.objective == null) "" else " · Relay"}"
                            )
                        )
                        if (!expedition) {
                            card.setOnClickListener {
                                onSelect(definition.id)
                                dialog.dismiss()
                            }
                        }
                        row.addView(card, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                            setMargins(u.dp(3), u.dp(4), u.dp(3), u.dp(4))
                        })
                    }
                    // The last short row is padded with empty weighted views so its cards match
                    // full-row widths. For example, 5 maps in 3 columns give a second row with 2
                    // cards and 1 spacer.
                    repeat(columns - rowMaps.size) {
                        row.addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))
                    }
                    grid.addView(row)
                }
            }
        }
        // The pixel width is converted to dp. For example, 1080 px at density 2.625 is about 411
        // dp, which is below 456, so the grid stays at 2 columns.
        grid.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
            val widthDp = (right - left) / activity.resources.displayMetrics.density
            // The rebuild is posted to run after the layout callback. It is skipped if this dialog
            // has been replaced or the grid has been detached.
            grid.post {
                if (active === dialog && grid.isAttachedToWindow) {
                    renderGrid(if (widthDp >= 456f && activity.resources.configuration.fontScale <= 1.2f) 3 else 2)
                }
            }
        }
        renderGrid(2)
        val scroll = ScrollView(activity)
        scroll.addView(grid)
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        dialog.setContentView(root)
        dialog.window?.setBackgroundDrawableResource(android.R.color.black)
        dialog.show()
        // The height is the screen height minus 80 dp, but never less than 240 dp. For example,
        // 2000 px at density 2 gives 1840 px.
        dialog.window?.setLayout(
            MATCH_PARENT,
            (activity.resources.displayMetrics.heightPixels - u.dp(80)).coerceAtLeast(u.dp(240))
        )
    }
}
