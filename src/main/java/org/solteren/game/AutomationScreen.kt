/*
 * Builds the automation settings panel, where check boxes toggle boolean options and a collapsible
 * section edits numeric limits. Every listener copies one shared local options value, `current`,
 * and hands the whole object to `submit`. Later edits therefore build on earlier ones within a
 * single render. The numbers are validated together and applied as one batch by the apply button.
 */
package org.solteren.game

import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.solteren.sim.AutomationOptions
import org.solteren.sim.DangerResponse

internal class AutomationScreen(
    private val u: UiWidgets,
    private val submit: (AutomationOptions) -> Unit,
    private val onForecast: () -> Unit,
) {
    private val activity get() = u.context

    /**
     * Returns the label so callers can attach `labelFor` or write status text into it later.
     */
    private fun add(c: LinearLayout, text: String): TextView {
        val label = u.label(text)
        u.add(c, label)
        return label
    }

    private fun button(c: LinearLayout, text: String, id: Int = -1, action: () -> Unit): Button {
        val b = u.button(text, id, action)
        u.add(c, b)
        return b
    }

    fun render(c: LinearLayout, initial: AutomationOptions) {
        // Every listener closure captures this variable, so toggles and the apply button
        // accumulate into one value; rendering again starts over from `initial`.
        var current = initial
        fun check(text: String, checked: Boolean, id: Int, update: (Boolean) -> Unit): CheckBox {
            val check = CheckBox(activity).apply {
                this.id = id
                this.text = text
                isChecked = checked
                setTextColor(u.ink)
                minHeight = u.dp(48)
                // `update` must run before `submit`, or the submitted options would not yet
                // contain the toggle the user just made.
                setOnCheckedChangeListener { _, value ->
                    update(value)
                    submit(current)
                }
            }
            u.add(c, check)
            return check
        }

        check("Auto-rebuild destroyed towers", current.recoveryEnabled, R.id.auto_recovery) {
            current = current.copy(recoveryEnabled = it)
        }
        // Kept so the apply button can rewrite this caption, which otherwise keeps the threshold
        // it showed at render time.
        val repairCheck = check(
            "Auto-repair at ${current.repairThreshold}% HP",
            current.repairEnabled,
            R.id.auto_repair,
        ) { current = current.copy(repairEnabled = it) }
        u.expandable(c, "Recovery rules") { body ->
            u.add(body, u.label("Automatic repairs run before queued purchases, including while paused. Recovery follows purchase priority and uses available credits. Repair reserve and budget apply to repairs. Removing a recovery skips that wreck; its Recover action stays available."))
        }
        button(c, "Wave timing & percentage", action = onForecast)
        check("Early waves", current.earlyEnabled, R.id.auto_early) { current = current.copy(earlyEnabled = it) }
        check("Danger response", current.dangerEnabled, R.id.auto_danger) { current = current.copy(dangerEnabled = it) }
        // Checked maps to SLOW and unchecked to PAUSE, so a starting value other than SLOW shows
        // unchecked and becomes PAUSE on the first toggle.
        check("Slow instead of pause", current.dangerResponse == DangerResponse.SLOW, R.id.auto_response) {
            current = current.copy(dangerResponse = if (it) DangerResponse.SLOW else DangerResponse.PAUSE)
        }
        check("Protect gate and relay", current.gateDanger, R.id.auto_gate) { current = current.copy(gateDanger = it) }
        check("Critical defense safety", current.criticalSafety, R.id.auto_critical) { current = current.copy(criticalSafety = it) }
        u.expandable(c, "Automation limits") { numbers ->
        fun number(label: String, value: Number, id: Int): EditText {
            // `labelFor` links the caption to the field by id, so accessibility services announce
            // it with the input.
            add(numbers, label).labelFor = id
            val e = EditText(activity).apply {
                this.id = id
                setText(value.toString())
                // This shows a digits-only keyboard, but parsing and range checks still happen on
                // apply.
                inputType = InputType.TYPE_CLASS_NUMBER
                setTextColor(u.ink)
                minimumHeight = u.dp(48)
            }
            u.add(numbers, e)
            return e
        }
        val early = number("Early-wave enemy count: 0–10 (selects count timing)", current.earlyThreshold, R.id.auto_threshold)
        val distance = number("Danger distance: 1–5 tiles", current.dangerTiles, R.id.auto_distance)
        val repair = number("Repair below 30, 50 or 70 percent", current.repairThreshold, R.id.auto_repair_threshold)
        val budget = number("Repair budget per wave: 0–10000", current.repairBudget, R.id.auto_budget)
        val reserve = number("Keep at least 0–10000 credits", current.reserve, R.id.auto_reserve)
        // An initially empty label that is reused for both the error message and the confirmation.
        val status = add(numbers, "")
        button(numbers, "Apply numbers", R.id.auto_apply) {
            val earlyValue = early.text.toString().toIntOrNull()
            val tiles = distance.text.toString().toIntOrNull()
            val repairValue = repair.text.toString().toIntOrNull()
            // Budget and reserve are parsed as Long, while the other three fields are Int.
            val budgetValue = budget.text.toString().toLongOrNull()
            val reserveValue = reserve.text.toString().toLongOrNull()
            // All five values must parse and fall in range, or nothing is applied. For example, a
            // repair value of 40 rejects the whole batch even if the other four are valid, because
            // repair accepts only exactly 30, 50 or 70.
            if (
                (earlyValue == null || earlyValue !in 0..10) ||
                (tiles == null || tiles !in 1..5) ||
                (repairValue == null || repairValue !in listOf(30, 50, 70)) ||
                (budgetValue == null || budgetValue !in 0..10_000) ||
                (reserveValue == null || reserveValue !in 0..10_000)
            ) {
                u.text(status, "Enter values within the ranges shown.")
                return@button
            }
            // The threshold is compared with `initial`, not with the last applied value. Entering
            // 5 when the screen opened with 3 clears the percentage on every apply, while going
            // back to 3 keeps whatever `current` now holds.
            current = current.copy(
                earlyThreshold = earlyValue,
                dangerTiles = tiles,
                repairThreshold = repairValue,
                repairBudget = budgetValue,
                reserve = reserveValue,
                // A changed threshold drops the stored percentage timing
                earlyDestroyedPercent = if (earlyValue != initial.earlyThreshold) null else current.earlyDestroyedPercent,
            )
            submit(current)
            // Refreshes the caption, which still shows the threshold from before this apply.
            repairCheck.text = "Auto-repair at $repairValue% HP"
            u.text(status, "Numbers applied")
        }
        }
    }
}
