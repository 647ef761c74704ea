/*
 * Builds and restyles Android views for the game's dark, warm-toned interface, all from one
 * Context. Factory methods create labels, buttons, icon buttons and vertical or horizontal
 * layouts. Restyling methods then swap backgrounds, text colors and compound drawables on buttons
 * that already exist. Each background is a StateListDrawable of rounded black shapes inside a
 * RippleDrawable, so disabled, focused, selected and default states get different borders.
 * actionIcon and purchase keep their last inputs in view tags and return early when nothing
 * changed, while text and resourceText compare the current values before writing.
 */
package org.solteren.game

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class UiWidgets(val context: Context) {
    val panel = 0xFF000000.toInt()
    val ink = WarmColors.INK
    val muted = WarmColors.MUTED

    /**
     * Converts dp to pixels, rounding half up: at density 2.75, dp(4) is 11 + 0.5, which truncates
     * to 11, and dp(10) is 27.5 + 0.5, giving 28.
     */
    fun dp(value: Int) = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    fun label(value: String = "", bold: Boolean = false) = TextView(context).apply {
        includeFontPadding = false
        text = value
        textSize = if (bold) 17f else 14f
        setTextColor(ink)
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setPadding(dp(4), dp(2), dp(4), dp(2))
    }

    /**
     * A border of 0 means no stroke; width is in dp.
     */
    private fun shape(border: Int = 0, width: Int = 1): GradientDrawable = GradientDrawable().apply {
        setColor(panel); cornerRadius = dp(10).toFloat(); if (border != 0) setStroke(dp(width), border)
    }

    /**
     * StateListDrawable uses the first matching state set, so disabled beats focused and selected,
     * and the empty set must stay last as the fallback. The ink-colored mask keeps the ripple
     * inside the rounded corners.
     */
    private fun surface(primary: Boolean = false, plain: Boolean = false): RippleDrawable {
        val states = StateListDrawable()
        // With plain, the disabled and default shapes lose their border, but focus and selection
        // still show the 2dp ink stroke.
        states.addState(intArrayOf(-android.R.attr.state_enabled), shape(if (plain) 0 else 0xFF35200D.toInt()))
        states.addState(intArrayOf(android.R.attr.state_focused), shape(ink, 2))
        states.addState(intArrayOf(android.R.attr.state_selected), shape(ink, 2))
        states.addState(intArrayOf(), shape(
            when { plain -> 0; primary -> ink; else -> 0xFF856037.toInt() },
            if (primary) 2 else 1
        ))
        return RippleDrawable(ColorStateList.valueOf(0xFF5A3415.toInt()), states, shape(ink))
    }

    /**
     * Disabled is listed first for the same first-match reason; every other state uses ink.
     */
    private fun textColors() = ColorStateList(
        arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
        intArrayOf(0xFF957048.toInt(), ink)
    )

    fun button(value: String, idValue: Int = View.NO_ID, onTap: () -> Unit) = Button(context).apply {
        id = idValue
        includeFontPadding = false
        text = value
        textSize = 14f
        isAllCaps = false
        // TextView and View keep separate minimums, so both are set to give a 48dp touch target.
        minHeight = dp(48)
        minimumHeight = dp(48)
        minWidth = dp(48)
        minimumWidth = dp(48)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        setTextColor(textColors())
        // This starts equal to the label; text() and select() later set spoken text that can
        // differ.
        contentDescription = value
        // A null tint list keeps the theme from recoloring the custom surface.
        backgroundTintList = null
        background = surface()
        setOnClickListener { onTap() }
    }

    fun iconButton(icon: Int, idValue: Int = View.NO_ID, contentDescription: String, action: () -> Unit) = ImageButton(context).apply {
        id = idValue
        setImageResource(icon)
        setColorFilter(ink)
        this.contentDescription = contentDescription
        setPadding(dp(12), dp(12), dp(12), dp(12))
        scaleType = ImageView.ScaleType.FIT_CENTER
        backgroundTintList = null
        background = surface(plain = true)
        minimumWidth = dp(48)
        minimumHeight = dp(48)
        setOnClickListener { action() }
    }

    /**
     * Uses the relative start side, so the icon flips in right-to-left layouts. mutate() stops the
     * tint from reaching other users of the same resource. A null drawable clears the start icon.
     */
    fun compactIcon(button: Button, icon: Int) {
        val d = context.getDrawable(icon)?.mutate()
        d?.setTint(ink)
        d?.setBounds(0, 0, dp(22), dp(22))
        button.setCompoundDrawablesRelative(d, null, null, null)
        button.compoundDrawablePadding = dp(4)
        button.includeFontPadding = false
        button.setPadding(dp(6), dp(2), dp(6), dp(2))
        button.textSize = 13f
    }

    fun actionIcon(button: Button, icon: Int, queued: Boolean = false) {
        val state = icon to queued
        // The tag holds a Pair, which compares by value, so the same icon and queued flag skip the
        // rebuild.
        if (button.getTag(R.id.action_icon) == state) return
        button.setTag(R.id.action_icon, state)
        val base = context.getDrawable(icon)!!.mutate()
        // When queued, a 10dp clock badge is layered at the bottom-end corner; the tint below
        // covers both layers.
        val drawable = if (!queued) base else LayerDrawable(arrayOf(base, context.getDrawable(R.drawable.ic_clock)!!.mutate())).apply {
            setLayerSize(1, dp(10), dp(10))
            setLayerGravity(1, Gravity.BOTTOM or Gravity.END)
        }
        drawable.setTint(ink)
        drawable.setBounds(0, 0, dp(20), dp(20))
        // Puts the icon above the text.
        button.setCompoundDrawables(null, drawable, null, null)
        button.compoundDrawablePadding = dp(2)
    }

    fun purchase(button: Button, queued: Boolean) {
        // The first call finds a null tag, which never equals a Boolean, so it always builds.
        // primary() clears this tag so that a later purchase call rebuilds the background it
        // replaced.
        if (button.getTag(R.id.purchase_mode) == queued) return
        button.setTag(R.id.purchase_mode, queued)
        val states = StateListDrawable()
        states.addState(intArrayOf(-android.R.attr.state_enabled), shape(0xFF503319.toInt()))
        // Queued uses a 1dp orange border on a dark red fill; otherwise a 2dp ink border on a
        // brown fill. There are no focused or selected states here.
        states.addState(intArrayOf(), shape(if (queued) 0xFFFF6B35.toInt() else ink, if (queued) 1 else 2).apply {
            setColor(if (queued) 0xFF36120A.toInt() else 0xFF5A3415.toInt())
        })
        button.backgroundTintList = null
        button.background = RippleDrawable(ColorStateList.valueOf(0xFFA06020.toInt()), states, shape(ink))
        button.backgroundTintList = null
        button.setTextColor(ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(muted, ink)
        ))
    }

    fun plain(button: Button) {
        button.backgroundTintList = null
        button.background = surface(plain = true)
    }

    /**
     * Must run after the text is set only for the bold typeface; it reuses the button's current
     * typeface.
     */
    fun primary(button: Button) {
        button.setTag(R.id.purchase_mode, null)
        button.backgroundTintList = null
        button.background = surface(primary = true)
        button.setTextColor(textColors())
        button.setTypeface(button.typeface, Typeface.BOLD)
    }

    /**
     * For example, select(b, "Fast", true, "Doubles speed") shows "✓ Fast" and speaks "Fast,
     * selected. Doubles speed". The spoken text leaves out the checkmark.
     */
    fun select(button: Button, label: String, selected: Boolean, description: String = "") {
        button.isSelected = selected
        button.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        val displayed = (if (selected) "✓ " else "") + label
        val spoken = label + ", " + (if (selected) "selected" else "not selected") +
            if (description.isEmpty()) "" else ". $description"
        text(button, displayed, spoken)
    }

    fun expandable(c: LinearLayout, label: String, onResize: () -> Unit = {}, render: (LinearLayout) -> Unit) {
        // The body is rendered at once and starts hidden, so opening it does no further rendering.
        val body = column().apply { visibility = View.GONE; render(this) }
        // lateinit lets the click lambda refer to the button it is attached to.
        lateinit var toggle: Button
        toggle = button("ⓘ $label") {
            // This holds the new state, which is the opposite of the current visibility.
            val expanded = body.visibility != View.VISIBLE
            body.visibility = if (expanded) View.VISIBLE else View.GONE
            text(toggle, "${if (expanded) "▾ " else "ⓘ "}$label",
                "$label, ${if (expanded) "expanded" else "collapsed"}")
            // Runs after the visibility change so the caller sees the new size.
            onResize()
        }
        // The tag is a string built from the label.
        toggle.tag = "details:$label"
        add(c, toggle); add(c, body)
    }

    fun section(value: String): TextView = label(value, true).apply { setPadding(dp(4), dp(10), dp(4), dp(4)) }

    fun card(): LinearLayout = column().apply {
        setBackgroundColor(panel)
        setPadding(dp(6), dp(6), dp(6), dp(6))
    }

    fun heading(value: String): TextView = label(value, true).apply {
        textSize = 26f
        setPadding(dp(4), dp(12), dp(4), dp(8))
    }

    fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    fun row() = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }

    /**
     * -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
     */
    fun add(c: LinearLayout, v: View) = c.addView(
        v, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(2); bottomMargin = dp(2) }
    )

    /**
     * Zero width with weight 1 makes siblings added this way share the row equally.
     */
    fun weighted(c: LinearLayout, v: View) = c.addView(
        v, LinearLayout.LayoutParams(0, -1, 1f).apply { marginStart = dp(2); marginEnd = dp(2) }
    )

    fun hudButton(button: Button) {
        button.gravity = Gravity.CENTER
        button.includeFontPadding = false
        button.isSingleLine = true
        button.setPadding(dp(4), dp(2), dp(4), dp(2))
        button.compoundDrawablePadding = dp(2)
        button.backgroundTintList = null
        button.background = surface()
        button.setTextColor(textColors())
        // Tints only the drawables already present, so call this after setting icons.
        button.compoundDrawables.forEach {
            it?.mutate()?.setTint(ink)
        }
    }

    // Replaces resource words in the text with matching inline icons.
    fun resourceText(v: TextView, value: String, spoken: String = value) {
        // Also rebuilds when the text matches but is not Spanned, so a plain string set by text()
        // still gains its icons.
        if (v.text.toString() != value || v.text !is android.text.Spanned) {
            val spanned = SpannableString(value)
            // Word boundaries keep matches to whole words. "tower XP" comes before "XP" so the
            // whole phrase gets one icon, and "credits?" matches both credit and credits.
            val pattern = Regex("\\b(credits?|tower XP|XP|waves?|work)\\b",
                RegexOption.IGNORE_CASE)
            pattern.findAll(value).forEach {
                val icon = when {
                    // "work" is checked first. "tower XP" contains XP, so it gets the XP icon.
                    it.value.equals("work", true) -> R.drawable.ic_clock
                    it.value.contains("XP", true) -> R.drawable.ic_xp
                    it.value.startsWith("wave", true) -> R.drawable.ic_next_wave
                    else -> R.drawable.ic_coin
                }
                val drawable = context.getDrawable(icon)!!.mutate()
                drawable.setTint(ink)
                // The work icon is a fixed 16dp. Others scale with the text: a 40px text size
                // gives 44px, with a floor of dp(14).
                val size = if (it.value.equals("work", true)) dp(16)
                else (v.textSize * 1.1f).toInt().coerceAtLeast(dp(14))
                drawable.setBounds(0, 0, size, size)
                // range.last is inclusive, so +1 gives the exclusive end. The span draws the icon
                // in place of the word.
                spanned.setSpan(ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),
                    it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            v.text = spanned
        }
        // spoken defaults to value, so screen readers hear the words rather than the icons.
        if (v.contentDescription?.toString() != spoken) v.contentDescription = spoken
    }

    fun text(v: TextView, value: String, spoken: String = value) {
        // Writing only on change avoids needless relayouts. toString() means a Spanned with the
        // same characters is left as it is.
        if (v.text.toString() != value) v.text = value
        if (v.contentDescription?.toString() != spoken) v.contentDescription = spoken
    }
}
