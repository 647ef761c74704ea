/*
 * Builds a popup that lists every tower template in rows of two, each as a Buy, Queue or Locked
 * button priced from a preview of placing it on the chosen cell. The content is measured first at
 * a fixed width. The popup is skipped if it cannot fit the field's height, and otherwise it is
 * placed above or below the cell on screen. Only one window is kept, because show and the close
 * button both dismiss the current one first.
 */
package org.solteren.game

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import org.solteren.sim.Action
import org.solteren.sim.Catalog
import org.solteren.sim.Cell
import org.solteren.sim.WorldState

class GroundBuildPopup(private val u: UiWidgets) {
    private var window: PopupWindow? = null
    val showing get() = window?.isShowing == true

    fun dismiss() { window?.dismiss(); window = null }

    fun show(
        field: View,
        surface: View,
        cell: Cell,
        position: Pair<Float, Float>?,
        world: WorldState,
        onChoose: (ActionPreview, Boolean) -> Unit,
        onClose: () -> Unit,
        onTooSmall: () -> Unit = onClose
    ) {
        dismiss()
        val body = u.column().apply {
            setPadding(u.dp(6), u.dp(4), u.dp(6), u.dp(4))
            tag = "ground-choices"
        }
        body.addView(u.row().apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(u.label("Build here", true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(u.button("✕") { dismiss(); onClose() }, LinearLayout.LayoutParams(u.dp(48), u.dp(48)))
        })
        Catalog.towers.keys.chunked(2).forEach { row ->
            body.addView(u.row().apply {
                row.forEach { template ->
                    val preview = UiPresenter.preview(Action.Place(template, cell), world)
                    // Queue wins over Buy whenever queuing is allowed and either the tower is
                    // unavailable now or something is already queued, so an available tower with
                    // an empty queue shows Buy.
                    val queued = preview.canQueue && (!preview.available || world.queue.isNotEmpty())
                    addView(u.button("${UiPresenter.family(template)}\n${if (queued) "Queue" else if (preview.available) "Buy" else "Locked"} ${preview.cost}") {
                        onChoose(preview, queued)
                    }.apply {
                        tag = "ground-build:$template"
                        setPadding(u.dp(4), u.dp(4), u.dp(4), u.dp(4)); maxLines = 2
                        isEnabled = preview.available || preview.canQueue
                        contentDescription = "${UiPresenter.family(template)}. ${if (queued) "Queue" else if (preview.available) "Buy" else "Locked"} ${preview.cost} credits. ${preview.reason.orEmpty()}"
                        u.purchase(this, queued)
                    }, LinearLayout.LayoutParams(0, u.dp(60), 1f))
                }
            })
        }
        // The width is at most 280 dp and otherwise the field width less 16 dp, but never below 48
        // dp.
        val width = minOf(u.dp(280), (field.width - u.dp(16)).coerceAtLeast(u.dp(48)))
        body.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val height = body.measuredHeight
        // When the content is too tall, onTooSmall runs instead, which defaults to onClose, and no
        // window remains because dismiss already ran above.
        if (height > field.height - u.dp(8)) { onTooSmall(); return }
        val fieldOrigin = IntArray(2); field.getLocationOnScreen(fieldOrigin); val surfaceOrigin = IntArray(2); surface.getLocationOnScreen(surfaceOrigin)
        // The board is 12 x 20 cells, centred on the surface.
        val cellSize = minOf(surface.width / 12f, surface.height / 20f)
        // A given position is taken relative to the surface; otherwise the cell centre is used.
        // For example, a 600 by 1200 surface gives a cell size of 50, so cell (3, 2) centres at
        // 175 across and 100 + 125 = 225 down.
        val anchorX = surfaceOrigin[0] + (position?.first ?: ((surface.width - 12f * cellSize) / 2f + (cell.x + .5f) * cellSize))
        val anchorY = surfaceOrigin[1] + (position?.second ?: ((surface.height - 20f * cellSize) / 2f + (cell.y + .5f) * cellSize))
        val x = (anchorX - width / 2).toInt().coerceIn(fieldOrigin[0] + u.dp(4), fieldOrigin[0] + field.width - width - u.dp(4))
        val above = anchorY - height - u.dp(12)
        // The popup goes 12 dp above the anchor if that keeps it below the field's top, otherwise
        // 12 dp below, and is then clamped to stay 4 dp inside the field.
        val y = (if (above >= fieldOrigin[1]) above else anchorY + u.dp(12)).toInt().coerceIn(fieldOrigin[1] + u.dp(4), fieldOrigin[1] + field.height - height - u.dp(4))
        window = PopupWindow(body, width, height, false).apply {
            setBackgroundDrawable(GradientDrawable().apply { setColor(u.panel); setStroke(u.dp(2), u.ink); cornerRadius = u.dp(8).toFloat() })
            elevation = u.dp(8).toFloat(); isOutsideTouchable = false
            showAtLocation(field, Gravity.TOP or Gravity.START, x, y)
        }
    }
}
