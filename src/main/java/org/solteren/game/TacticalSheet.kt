/*
 * Builds a bottom-docked panel with a header row (back button, title, close button), a scrolling
 * area holding a status line above a body, and a hidden row for pinned action controls. Callers
 * rebuild the content through replace, which clears the body and actions and runs a render lambda
 * into the body. Status set while that lambda runs is held back and shown once rendering ends.
 * inlineMode hides the status and tightens padding, and bound fixes the panel's height at the
 * bottom of a FrameLayout parent.
 */
package org.solteren.game

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class TacticalSheet(private val u: UiWidgets, onBack: () -> Unit, onClose: () -> Unit) {
    val root = u.column().apply {
        id = R.id.tactical_dock; setBackgroundColor(u.panel); visibility = View.GONE
        // A clickable root consumes touches, so taps on the panel do not reach the views behind
        // it.
        elevation = u.dp(8).toFloat(); isClickable = true
    }
    val title = u.label(bold = true).apply { id = R.id.tactical_title; setSingleLine(true); setHorizontallyScrolling(false); setAutoSizeTextTypeUniformWithConfiguration(9, 17, 1, 2); ellipsize = TextUtils.TruncateAt.END }
    val status = u.label().apply { id = R.id.tactical_status; ellipsize = TextUtils.TruncateAt.END }
    val body = u.column().apply { setPadding(u.dp(8), u.dp(4), u.dp(8), u.dp(8)) }
    private val content = u.column().apply { addView(status); addView(body) }
    val scroll = ScrollView(u.context).apply { isFillViewport = false; addView(content) }
    val actions = u.row().apply { visibility = View.GONE; setPadding(u.dp(4), 0, u.dp(4), 0) }
    private var nextStatus = ""
    private val back: ImageButton = u.iconButton(R.drawable.ic_back, R.id.tactical_back, "Back", onBack)
    private val close: ImageButton = u.iconButton(R.drawable.ic_close, R.id.tactical_close, "Close", onClose)
    private var inline = false
    /**
     * Zero means no bound has been applied; pinActions re-applies any positive value.
     */
    private var boundedHeight = 0
    private var rendering = false

    init {
        root.addView(u.row().apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(back, LinearLayout.LayoutParams(u.dp(48), u.dp(48)))
            addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(close, LinearLayout.LayoutParams(u.dp(48), u.dp(48)))
        }, LinearLayout.LayoutParams(-1, u.dp(48)))
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(actions, LinearLayout.LayoutParams(-1, u.dp(56)))
    }

    fun replace(name: String, render: LinearLayout.() -> Unit) {
        // Scroll offset and focus are captured first because removeAllViews discards the views
        // that hold them.
        val y = scroll.scrollY
        val focused = root.findFocus()
        val focusedId = focused?.id
        val focusedTag = focused?.tag
        u.text(title, name); body.removeAllViews(); actions.removeAllViews()
        actions.visibility = View.GONE
        rendering = true; nextStatus = ""
        // The finally block clears the flag even if render throws, so later setStatus calls are
        // not buffered indefinitely.
        try { render(body) } finally { rendering = false }
        setStatus(nextStatus); root.visibility = View.VISIBLE
        // Restore scroll position and focus (by tag, otherwise by id) once the new content is laid out
        scroll.post {
            scroll.scrollTo(0, y)
            (if (focusedTag != null) root.findViewWithTag<View>(focusedTag) else focusedId?.takeIf { it != View.NO_ID }?.let { root.findViewById<View>(it) })?.requestFocus()
        }
    }

    fun pinActions(controls: List<View>) {
        actions.visibility = View.VISIBLE
        controls.forEach { u.weighted(actions, it) }
        // Re-applies the last bounded height now that the actions row is visible.
        if (boundedHeight > 0) bound(boundedHeight)
    }

    fun setStatus(value: String) {
        if (rendering) nextStatus = value else {
            u.text(status, value)
            status.visibility = if (value.isEmpty() || inline) View.GONE else View.VISIBLE
        }
    }

    fun inlineMode(value: Boolean, showBack: Boolean = false) {
        back.visibility = if (value && !showBack) View.GONE else View.VISIBLE
        // Back-button visibility is updated before this early return, so a showBack change still
        // takes effect when the mode is unchanged.
        if (inline == value) return
        inline = value
        body.setPadding(u.dp(4), if (value) 0 else u.dp(4), u.dp(4), if (value) 0 else u.dp(8))
        status.visibility = if (value || status.text.isEmpty()) View.GONE else View.VISIBLE
        scroll.isVerticalScrollBarEnabled = true; scroll.isScrollbarFadingEnabled = false
    }

    fun bound(height: Int) {
        boundedHeight = height
        // The height is clamped to at least 48dp, the header row's height; for example, bound(10)
        // still yields 48dp.
        val h = height.coerceAtLeast(u.dp(48))
        val lp = root.layoutParams as? FrameLayout.LayoutParams
        // The layout params are replaced only when the height or width differs, or when the parent
        // supplied no FrameLayout params.
        if (lp?.height != h || lp?.width != -1) root.layoutParams = FrameLayout.LayoutParams(-1, h, Gravity.BOTTOM)
    }
}
