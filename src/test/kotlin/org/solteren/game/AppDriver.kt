package org.solteren.game

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.solteren.sim.Cell
import org.solteren.sim.PurchasePlans
import org.solteren.sim.RoutePlanner
import org.solteren.sim.SaveAggregate
import org.solteren.sim.SnapshotCodec
import org.solteren.sim.WorldState

/** Drives the running app the way a player does: taps, field touches, time passing. */
internal class AppDriver(val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()) {
    val activity: MainActivity get() = controller.get()

    /** Lets [millis] of app time pass, giving the save thread real time to finish its work. */
    fun idle(millis: Long = 1_000) {
        repeat((millis / 100).toInt()) {
            // Real sleep gives the save thread time while the looper advances, e.g. 1000 ms is 10
            // steps, about 300 ms real.
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** The view with [id], preferring one that is shown where two panels share ids. */
    fun view(id: Int): View {
        fun all(v: View): List<View> = listOf(v).filter { it.id == id } + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        val found = roots().flatMap(::all)
        // Falls back to a hidden match; throws when no view has the id.
        return found.firstOrNull { it.isShown } ?: found.first()
    }

    /** The screen, then the dialog and the popup window shown last. */
    private fun roots(): List<View> = listOfNotNull(
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView,
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.takeIf { it.isShowing }?.contentView,
        activity.window.decorView,
    )

    fun tagged(tag: String): View = roots().firstNotNullOf { it.findViewWithTag<View>(tag) }

    /** The shown view whose text or description contains [label]. */
    fun text(label: String): View = roots().flatMap { root ->
        ArrayList<View>().also { root.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
    }.first { it.isShown }

    /** Clicks the view [find] gives once it is shown and enabled, waiting up to ten seconds. */
    fun click(find: () -> View) {
        // At most 100 tries of at least 100 ms idle each; failures from find are retried.
        repeat(100) {
            val view = runCatching(find).getOrNull()
            if (view != null && view.isShown && view.isEnabled) { view.performClick(); idle(500); return }
            idle(100)
        }
        error("${runCatching(find).getOrNull()} is not clickable")
    }

    fun click(id: Int) = click { view(id) }

    fun clickTag(tag: String) = click { tagged(tag) }

    fun clickText(label: String) = click { text(label) }

    /** Taps the centre of a field cell on the battle surface. */
    fun tap(cell: Cell) {
        val surface = view(R.id.battle_surface)
        val w = surface.width.toFloat(); val h = surface.height.toFloat()
        // Fits a 12 by 20 world; a 600×1200 surface gives scale 50 and a centred world 12×24
        // units.
        val scale = minOf(w / 12f, h / 20f)
        val worldWidth = w / scale; val worldHeight = h / scale
        // World x is centred on 6; in that example cell x 0 maps to 25 px.
        val x = (cell.x + .5f - (6f - worldWidth / 2)) * scale
        // Rows are flipped around world y 10; in that example cell y 19 maps to 1075 px.
        val y = ((10f + worldHeight / 2) - (19 - cell.y + .5f)) * scale
        val time = SystemClock.uptimeMillis()
        surface.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        surface.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle(500)
    }

    /** The first cell of the running map where a tower may stand once queued purchases are made. */
    fun freeCell(): Cell = PurchasePlans.projectedWorld(run()).let { w -> (0 until 240).map { Cell(it % 12, it / 12) }.first { RoutePlanner.validatePlacement(w, it) == null } }

    /** Builds a Watchpost on [cell] through the ground popup and the build sheet. */
    fun placeWatch(cell: Cell = freeCell()): Cell {
        tap(cell)
        clickTag("ground-build:watch")
        click(R.id.tactical_commit)
        idle()
        return cell
    }

    /** The saved aggregate on this app's files, once two reads a moment apart agree. */
    fun saved(): SaveAggregate {
        // Throws when no current save exists.
        fun read() = SnapshotCodec.decode(AndroidSaveStorage(activity).readCurrent()!!)
        var last = read()
        // Up to 20 rereads; if they never agree, the last read is returned.
        repeat(20) { idle(100); val next = read(); if (next == last) return next; last = next }
        return last
    }

    /**
     * Throws when the save holds no active run.
     */
    fun run(): WorldState = saved().activeRun!!
}
