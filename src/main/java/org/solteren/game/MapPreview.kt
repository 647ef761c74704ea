/*
 * A view that draws a schematic of one map on a 12 by 20 tile grid. It shows road links, certain
 * blocked terrain tiles, each entrance's planned route with direction arrows, the entrances, the
 * exit and an optional objective ring. Routes are computed once when the view is created, from
 * RoutePlanner.field with an empty set and the maze flag, and then redrawn on every onDraw.
 */
package org.solteren.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.View
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import org.solteren.sim.Cell
import org.solteren.sim.MapDefinition
import org.solteren.sim.RoutePlanner

internal class MapPreview(context: Context, private val map: MapDefinition, private val maze: Boolean = false) :
    View(context) {
    private val field = RoutePlanner.field(map, emptySet(), maze)
    /**
     * Each route follows field.next from its entry for at most 240 steps. It stops growing once it
     * reaches the exit or when next returns null; the remaining iterations add nothing.
     */
    private val routes = map.entries.map { entry ->
        var cell = entry
        buildList {
            add(cell)
            repeat(240) {
                if (cell != map.exit) field.next(cell)?.also { cell = it; add(cell) }
            }
        }
    }
    /**
     * mutate is called before tinting so the tint does not change other drawables loaded from the
     * same resource.
     */
    private val arrow: Drawable = context.getDrawable(R.drawable.ic_upgrade)!!.mutate().apply { setTint(WarmColors.INK) }
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        contentDescription = "${map.title} ${if (maze) "maze" else "road"} layout, ${map.entries.size} entrances, ${
            if (map.objective == null) "one gate" else "gate and relay objective"
        }"
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.BLACK)
        // The tile is the largest square that fits the whole grid, and the grid is centred. For
        // example, a 240 by 400 view gives min(20, 20) = 20, so both offsets are 0.
        val tile = min(width / 12f, height / 20f)
        val left = (width - tile * 12f) / 2f
        val top = (height - tile * 20f) / 2f
        fun px(cell: Cell) = left + tile * (cell.x + .5f)
        fun py(cell: Cell) = top + tile * (cell.y + .5f)
        ink.color = Color.rgb(180, 119, 51)
        ink.strokeWidth = max(1f, tile * .12f)
        ink.style = Paint.Style.STROKE
        for (y in 0 until 20) for (x in 0 until 12) {
            val cell = Cell(x, y)
            // Only the right and down neighbours are checked, so each road link is drawn once.
            if (map.terrain(cell) == 'r') {
                listOf(Cell(x + 1, y), Cell(x, y + 1)).filter { map.terrain(it) == 'r' }
                    .forEach { canvas.drawLine(px(cell), py(cell), px(it), py(it), ink) }
            }
            // Tiles with these three terrain codes are drawn as outlined squares half a tile wide.
            if (map.terrain(cell) in listOf('#', '~', 'f')) canvas.drawRect(
                px(cell) - tile * .25f, py(cell) - tile * .25f, px(cell) + tile * .25f, py(cell) + tile * .25f, ink
            )
        }
        ink.color = WarmColors.INK; ink.style = Paint.Style.STROKE; ink.strokeWidth = max(1f, tile * .16f)
        routes.forEach { route ->
            route.zipWithNext { a, b -> canvas.drawLine(px(a), py(a), px(b), py(b), ink) }
            // Arrows go at route indices 3, 10, 17 and so on. The range stops before lastIndex, so
            // index + 1 always exists.
            for (index in 3 until route.lastIndex step 7) {
                val current = route[index]; val next = route[index + 1]
                canvas.save()
                canvas.translate(px(current), py(current))
                // A step to the right (dx 1, dy 0) has angle 0 and is rotated 90 degrees. A step
                // down is rotated 180 degrees.
                canvas.rotate(
                    (Math.toDegrees(atan2((next.y - current.y).toDouble(), (next.x - current.x).toDouble())) + 90.0).toFloat()
                )
                arrow.setBounds((-tile * .55f).toInt(), (-tile * .55f).toInt(), (tile * .55f).toInt(), (tile * .55f).toInt())
                arrow.draw(canvas)
                canvas.restore()
            }
        }
        ink.color = WarmColors.INK
        ink.style = Paint.Style.FILL
        // Entrances are filled circles, the exit is a filled square, and the objective is a
        // stroked ring drawn last.
        map.entries.forEach { canvas.drawCircle(px(it), py(it), tile * .35f, ink) }
        map.exit.let { canvas.drawRect(px(it) - tile * .4f, py(it) - tile * .4f, px(it) + tile * .4f, py(it) + tile * .4f, ink) }
        map.objective?.let {
            ink.style = Paint.Style.STROKE
            canvas.drawCircle(px(it), py(it), tile * .45f, ink)
        }
    }
}
