/*
 * Implements drag-to-reorder for list rows. handle() installs a touch listener on a grip view, and
 * once vertical travel passes the touch slop, begin() snapshots the grip's parent row into the
 * root overlay. After that, each pointer move, layout or scroll calls position(), which moves the
 * copy, picks the nearest visible registered target and sets the autoscroll speed that the frame
 * runnable applies once per animation frame. cancel() is the one teardown path for detach, focus
 * loss, extra pointers and release; a release over a target inside the ScrollView calls
 * move(sourceId, destination) after teardown.
 */
package org.solteren.game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewTreeObserver
import android.widget.ScrollView
import kotlin.math.abs

/**
 * Pointer-follows reordering for list rows. The row is moved by hand: a lifted copy
 * of the row rides the finger in the root overlay, a marker line shows where it will
 * land, and the enclosing ScrollView scrolls when the finger nears its edge.
 */
class QueueDrag(
    private val runId: String,
    private val move: (Long, Long?) -> Unit,
    private val active: (Boolean) -> Unit = {},
) {
    // before is the id used when dropping above the view's midpoint, after when dropping below it.
    private data class Target(val view: View, val before: Long?, val after: Long?)

    // Only ever appended by target() and read by position(); registering the same view twice adds
    // two entries.
    private val targets = ArrayList<Target>()
    private var root: View? = null
    private var scroll: ScrollView? = null
    private var source: View? = null
    private var sourceId = 0L
    private var ghost: BitmapDrawable? = null
    private var marker: GradientDrawable? = null
    private var dragging = false
    // Screen distance from the row's top to the down point, kept so the copy does not jump: with
    // the row at screen y 300 and the down at 320, grabY is 20, and a pointer at 500 puts the
    // copy's top at 480 minus the root's screen y.
    private var grabY = 0f
    // Row x relative to the root, fixed for the whole drag, so the copy only moves vertically.
    private var rowX = 0
    private var destination: Long? = null
    // True only while the last position() call found at least one visible, attached target.
    private var destinationValid = false
    // The grip view that received ACTION_DOWN; events from any other grip are swallowed until
    // cancel() clears it.
    private var owner: View? = null
    private var pointerId = MotionEvent.INVALID_POINTER_ID
    private var pointerY = 0f
    // Autoscroll speed in pixels per second, negative for upward; zero means no frame is posted.
    private var scrollSpeed = 0f
    // Fractional pixels carried between frames, since scrollBy takes whole pixels.
    private var scrollRemainder = 0f
    private var lastFrame = 0L

    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = WarmColors.INK; style = Paint.Style.STROKE
    }

    // A layout pass or scroll moves rows under a still finger, so the copy, marker and destination
    // are recomputed.
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        if (dragging) position()
    }

    private val scrollListener = ViewTreeObserver.OnScrollChangedListener {
        if (dragging) position()
    }

    // Elapsed time is clamped to 1–32 ms. At 960 px/s and 16 ms the frame adds 15.36, scrolls 15
    // and keeps 0.36, and the next frame scrolls 15 with 0.72 left. It reposts itself until
    // position() sets the speed to zero.
    private val frame = object : Runnable {
        override fun run() {
            val view = scroll ?: return
            if (!dragging || scrollSpeed == 0f) return
            val now = SystemClock.uptimeMillis()
            val seconds = (now - lastFrame).coerceIn(1, 32) / 1000f
            lastFrame = now
            scrollRemainder += scrollSpeed * seconds
            val pixels = scrollRemainder.toInt()
            scrollRemainder -= pixels
            if (pixels != 0) view.scrollBy(0, pixels)
            position()
            if (scrollSpeed != 0f) view.postOnAnimation(this)
        }
    }

    private val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { focused ->
        // Losing window focus ends the drag.
        if (!focused) cancel()
    }

    // Passing only before uses the same id for both halves of the view.
    fun target(view: View, before: Long?, after: Long? = before) {
        targets += Target(view, before, after)
    }

    // Returns the nearest ScrollView ancestor or null; with null there is no autoscroll, and a
    // release never calls move.
    private fun container(view: View): ScrollView? {
        var parent = view.parent
        while (parent != null && parent !is ScrollView) parent = parent.parent
        return parent as? ScrollView
    }

    // view is the grip; its direct parent is the row that is captured and dimmed, and the cast
    // throws if that parent is not a View.
    private fun begin(view: View, id: Long, downY: Float) {
        val row = (view.parent as View)
        val location = IntArray(2)
        val rootLocation = IntArray(2)
        row.getLocationOnScreen(location)
        row.rootView.getLocationOnScreen(rootLocation)
        root = row.rootView
        source = row
        sourceId = id
        grabY = downY - location[1]
        rowX = location[0] - rootLocation[0]

        // createBitmap throws when the row has zero width or height.
        val bitmap = Bitmap.createBitmap(row.width, row.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Paint an opaque base first so the lifted copy is not see-through.
        canvas.drawColor(0xFF000000.toInt())
        row.draw(canvas)
        border.strokeWidth = 2f * row.resources.displayMetrics.density
        // The rectangle is inset one pixel so the 2 dp stroke is not clipped at the bitmap edges.
        canvas.drawRect(1f, 1f, row.width - 1f, row.height - 1f, border)
        val lifted = BitmapDrawable(row.resources, bitmap)
        // Overlay drawables paint above the root's content without taking part in layout.
        root!!.overlay.add(lifted)
        ghost = lifted
        val line = GradientDrawable().apply { setColor(WarmColors.INK) }
        root!!.overlay.add(line)
        marker = line
        // Dim the original row while its copy is lifted.
        row.alpha = 0.18f

        dragging = true
        scroll = container(row)
        lastFrame = SystemClock.uptimeMillis()
        root!!.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        root!!.viewTreeObserver.addOnScrollChangedListener(scrollListener)
        root!!.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
        active(true)
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        // Places the copy and marker at once, before the next move event.
        position()
    }

    private fun position() {
        val rootLocation = IntArray(2)
        val rootView = root ?: return; rootView.getLocationOnScreen(rootLocation)
        val row = source ?: return
        // Top in root coordinates: screen pointer minus the root's screen y minus the grab offset.
        val top = (pointerY - rootLocation[1] - grabY).toInt()
        ghost?.setBounds(rowX, top, rowX + row.width, top + row.height)

        val visible = Rect()
        // Each visible target scores 0 when the pointer lies inside its screen span, else the gap
        // to its nearest edge, and the first lowest score wins. With the pointer at 510, a target
        // spanning 400–500 and one spanning 520–600 both score 10, so the earlier one wins, and
        // since 510 exceeds its midpoint of 450 the drop goes after it.
        targets.filter { it.view.isAttachedToWindow && it.view.getGlobalVisibleRect(visible) }
            .map {
                val at = IntArray(2)
                it.view.getLocationOnScreen(at)
                Triple(it, at[1], at[1] + it.view.height)
            }
            .minByOrNull { (_, top, bottom) ->
                if (pointerY < top) top - pointerY else if (pointerY > bottom) pointerY - bottom else 0f
            }
            .also { destinationValid = it != null }
            ?.let { (target, top, bottom) ->
                val after = pointerY > (top + bottom) / 2f
                destination = if (after) target.after else target.before
                val at = IntArray(2)
                target.view.getLocationOnScreen(at)
                // The marker sits on the chosen edge in root coordinates and is 3 dp high, at
                // least 2 px.
                val y = (if (after) bottom else top) - rootLocation[1]
                val density = row.resources.displayMetrics.density
                marker?.setBounds(
                    at[0] - rootLocation[0], y,
                    at[0] - rootLocation[0] + target.view.width, y + (3f * density).toInt().coerceAtLeast(2),
                )
            } ?: marker?.setBounds(0, 0, 0, 0)

        scroll?.let { view ->
            val at = IntArray(2)
            view.getLocationOnScreen(at)
            val density = view.resources.displayMetrics.density
            // Speed ramps linearly inside a 48 dp band at each edge, up to 480 dp/s. At density 2
            // the band is 96 px, so a pointer 24 px below the top gives -(72/96) × 960 = -720
            // px/s.
            val zone = 48f * density
            val near = pointerY - at[1]
            val speed = when {
                near < zone -> -((zone - near) / zone).coerceIn(0f, 1f)
                near > view.height - zone -> ((near - view.height + zone) / zone).coerceIn(0f, 1f)
                else -> 0f
            } * 480f * density
            // Speed drops to zero at the end of the scroll range, which stops the frame loop.
            val bounded = if (speed < 0) {
                if (view.canScrollVertically(-1)) speed else 0f
            } else if (view.canScrollVertically(1)) speed else 0f
            // Drop the leftover fraction when scrolling starts, stops or reverses.
            if (bounded * scrollSpeed <= 0f) scrollRemainder = 0f
            // A frame is posted only when scrolling starts, because a running frame reposts
            // itself.
            if (bounded != 0f && scrollSpeed == 0f) {
                lastFrame = SystemClock.uptimeMillis()
                view.postOnAnimation(frame)
            }
            if (bounded == 0f) view.removeCallbacks(frame)
            scrollSpeed = bounded
        }
        // Overlay drawables are redrawn only after the root is invalidated.
        rootView.invalidate()
    }

    // May run when no drag is active; it then only clears ownership and nulls state, and
    // active(false) fires only if a drag was running.
    fun cancel() {
        val wasDragging = dragging
        dragging = false
        owner?.parent?.requestDisallowInterceptTouchEvent(false)
        owner = null
        pointerId = MotionEvent.INVALID_POINTER_ID
        // Removing listeners from a ViewTreeObserver that is no longer alive throws
        // IllegalStateException, hence the isAlive check.
        root?.viewTreeObserver?.takeIf { it.isAlive }?.let {
            it.removeOnGlobalLayoutListener(layoutListener)
            it.removeOnScrollChangedListener(scrollListener)
            it.removeOnWindowFocusChangeListener(focusListener)
        }
        scrollRemainder = 0f
        scroll?.removeCallbacks(frame); scroll = null
        scrollSpeed = 0f
        source?.alpha = 1f; source = null
        ghost?.let { root?.overlay?.remove(it) }; ghost = null
        marker?.let { root?.overlay?.remove(it) }; marker = null
        root = null
        destinationValid = false
        if (wasDragging) active(false)
    }

    // Each call adds another attach-state listener to the view, so repeated calls on one view
    // stack detach callbacks.
    fun handle(view: View, id: Long) {
        val touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop
        var downY = 0f
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) = cancel()
        })
        view.setOnTouchListener { touched, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    if (owner != null && owner != touched) return@setOnTouchListener true
                    owner = touched
                    pointerId = event.getPointerId(0)
                    downY = event.rawY
                    pointerY = downY
                    // Keep parents from intercepting the gesture to scroll.
                    touched.parent.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    if (owner != touched) return@setOnTouchListener true
                    val index = event.findPointerIndex(pointerId)
                    if (index < 0) { cancel(); return@setOnTouchListener true }
                    pointerY = rawY(event, index)
                    // The drag starts only past the touch slop; until then a release counts as a
                    // tap.
                    if (!dragging && abs(pointerY - downY) > touchSlop) begin(touched, id, downY)
                    if (dragging) position()
                }
                MotionEvent.ACTION_UP -> {
                    if (owner != touched) return@setOnTouchListener true
                    val index = event.findPointerIndex(pointerId)
                    if (index < 0) cancel()
                    else if (dragging) {
                        pointerY = rawY(event, index)
                        position()
                        // Copied before cancel(), which resets destinationValid and clears the
                        // views that the values depend on.
                        val valid = destinationValid
                        val destination = destination
                        val sourceId = sourceId
                        // The visible rect is in window coordinates and the pointer in screen
                        // coordinates, so the rect is moved by the window's screen offset.
                        val visible = Rect()
                        val window = IntArray(2).also { root?.getLocationOnScreen(it) }
                        val inScroll = scroll?.getGlobalVisibleRect(visible) == true &&
                            pointerY >= visible.top + window[1] && pointerY <= visible.bottom + window[1]
                        // Teardown runs first, so move() is called with no drag active and the
                        // row's alpha restored.
                        cancel()
                        // Moves only when a target was found and the release lies inside the
                        // ScrollView's visible rect; without a ScrollView, inScroll is false.
                        if (valid && inScroll) move(sourceId, destination)
                    } else {
                        cancel()
                        // The listener consumes every event, so a tap below the slop has to raise
                        // the click itself.
                        touched.performClick()
                    }
                }
                // A second finger or a system cancel ends the drag without a move.
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_POINTER_UP,
                MotionEvent.ACTION_POINTER_DOWN -> {
                    if (owner == touched) cancel()
                }
            }
            true
        }
        // Long clicks are turned off so a held press stays with this listener.
        view.isLongClickable = false
    }

    // Screen Y of the pointer at [index]: its local Y plus the view's screen offset.
    private fun rawY(event: MotionEvent, index: Int): Float =
        event.getY(index) + (event.rawY - event.y)
}
