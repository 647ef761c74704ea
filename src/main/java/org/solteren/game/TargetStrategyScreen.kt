/*
 * Builds the editing panel for a tower's target policy: saved presets, an ordered list of enemy
 * groups, buttons to add the groups not yet chosen, and a fallback targeting choice. No edit
 * changes the given policy. Each button builds a new TargetPolicy with copy and passes it to
 * onChange. The views are built only from the policy passed to render, so selection, order and
 * enabled states change only when render is called again. Every callback first checks that the
 * panel is still attached to a window, so taps from a detached panel do nothing.
 */
package org.solteren.game

import android.app.AlertDialog
import android.text.InputFilter
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import org.solteren.sim.StrategyPreset
import org.solteren.sim.StrategyPresets
import org.solteren.sim.TargetPolicy
import org.solteren.sim.TargetPriority
import org.solteren.sim.Targeting

class TargetStrategyScreen(private val u: UiWidgets) {

    fun render(
        container: LinearLayout,
        policy: TargetPolicy,
        onChange: (TargetPolicy) -> Unit,
        onSave: () -> Unit,
        presets: List<StrategyPreset> = emptyList(),
        onPresetSave: (String, TargetPolicy) -> Unit = { _, _ -> },
        onPresetDelete: (String) -> Unit = {},
        onPresetApply: (TargetPolicy) -> Unit = {}
    ) {
        val body = u.column()
        container.addView(body, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        u.add(body, u.label("Choose primary targets by enemy groups in priority order, then a fallback. Only enemies this tower can reach are considered. The fallback also breaks ties within each group."))
        u.add(body, u.label(UiPresenter.policy(policy), true).apply { tag = "target-policy-summary" })
        u.add(body, u.label("Saved strategies", true))
        u.add(body, u.label("Tap a preset to apply it immediately to this tower and remember it for new towers. Editing priorities below changes a draft until Save strategy."))
        presets.forEach { preset ->
            val row = u.row()
            // A preset shows as selected only while the policy being edited equals that preset's
            // policy.
            val selected = preset.policy == policy
            val apply = u.button(preset.name) { if (body.isAttachedToWindow) onPresetApply(preset.policy) }
            apply.tag = "strategy-preset:${preset.name}"
            apply.contentDescription = "Apply ${preset.name}: ${UiPresenter.policy(preset.policy)}"
            apply.isSelected = selected
            u.weighted(row, apply)
            row.addView(u.iconButton(R.drawable.ic_close, -1, "Delete saved strategy ${preset.name}") {
                // Asks for confirmation before deleting. The delete callback also checks
                // attachment, since the dialog can outlive the panel.
                AlertDialog.Builder(u.context)
                    .setTitle("Delete ${preset.name}?")
                    .setMessage("Towers already using it keep their settings.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Delete") { _, _ ->
                        if (body.isAttachedToWindow) onPresetDelete(preset.name)
                    }
                    .show()
            }, LinearLayout.LayoutParams(u.dp(48), u.dp(48)))
            u.add(body, row)
        }
        val saveCurrent = u.button("Save named preset") {
            val nameInput = EditText(u.context).apply {
                hint = "Strategy name"
                isSingleLine = true
                filters = arrayOf(InputFilter.LengthFilter(32))
            }
            // The Save button gets a null listener here and its real listener is set in the show
            // listener. A listener given to the builder would always close the dialog, even for an
            // invalid name.
            val dialog = AlertDialog.Builder(u.context)
                .setTitle("Save strategy preset")
                .setView(nameInput)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", null)
                .create()
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    // StrategyPresets.save is used only to check the name. A null result keeps the
                    // dialog open with an error. Any other result is discarded, and the actual
                    // save happens through onPresetSave.
                    val name = StrategyPresets.label(nameInput.text.toString())
                    if (StrategyPresets.save(presets, name, policy) == null) {
                        nameInput.error = "Use 1–32 characters; maximum 20 presets"
                        return@setOnClickListener
                    }
                    // Names are compared by StrategyPresets.key and not by raw text, so two names
                    // with the same key count as the same preset and need confirmation to replace.
                    val replacing = presets.any { StrategyPresets.key(it.name) == StrategyPresets.key(name) }
                    if (replacing) {
                        AlertDialog.Builder(u.context)
                            .setTitle("Replace $name?")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Replace") { _, _ ->
                                if (body.isAttachedToWindow) onPresetSave(name, policy)
                                // Closes the name dialog only after the replacement is confirmed.
                                // Cancelling the confirmation leaves the name dialog open for
                                // another name.
                                dialog.dismiss()
                            }
                            .show()
                    } else {
                        if (body.isAttachedToWindow) onPresetSave(name, policy)
                        dialog.dismiss()
                    }
                }
            }
            dialog.show()
        }
        saveCurrent.tag = "strategy-preset-save"
        u.add(body, saveCurrent)

        // Each row shows the group's one-based rank. For example, index 0 is shown as "1.".
        policy.priorities.forEachIndexed { index, priority ->
            val row = u.row().apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(u.label("${index + 1}. ${UiPresenter.priority(priority)}", true), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            val up = u.iconButton(R.drawable.ic_top, -1, "Move ${UiPresenter.priority(priority)} earlier") { move(policy, index, body, onChange, -1) }
            // Up is disabled on the first row and down on the last, so move never gets an index
            // outside the list.
            up.isEnabled = index > 0
            up.tag = "strategy-up:$priority"
            row.addView(up, LinearLayout.LayoutParams(u.dp(48), u.dp(48)))
            val down = u.iconButton(R.drawable.ic_bottom, -1, "Move ${UiPresenter.priority(priority)} later") { move(policy, index, body, onChange, 1) }
            down.isEnabled = index < policy.priorities.lastIndex
            down.tag = "strategy-down:$priority"
            row.addView(down, LinearLayout.LayoutParams(u.dp(48), u.dp(48)))
            // Removes this group from the list. The groups after it move up one rank.
            val remove = u.iconButton(R.drawable.ic_close, -1, "Remove ${UiPresenter.priority(priority)} priority") { change(body, onChange, policy.copy(priorities = policy.priorities - priority)) }
            remove.tag = "strategy-remove:$priority"
            row.addView(remove, LinearLayout.LayoutParams(u.dp(48), u.dp(48)))
            u.add(body, row)
        }
        if (policy.priorities.isEmpty()) {
            u.add(body, u.label("No group preference · use the fallback for every enemy."))
        }

        // Offers only the groups that are not already in the list, so each group can appear at
        // most once. The buttons are placed two per row. For example, three free groups give one
        // row of two and one row of one.
        val available = TargetPriority.entries.filterNot { it in policy.priorities }
        available.chunked(2).forEach { chunk ->
            val row = u.row()
            chunk.forEach { priority ->
                val icon = when (priority) {
                    TargetPriority.SIEGE -> R.drawable.ic_mortar
                    TargetPriority.HEALERS -> R.drawable.ic_repair
                    TargetPriority.SUPPORT -> R.drawable.ic_relay
                    TargetPriority.ARMORED -> R.drawable.ic_shield
                }
                val button = u.button(UiPresenter.priority(priority)) {
                    change(body, onChange, policy.copy(priorities = policy.priorities + priority))
                }
                button.tag = "strategy-add:$priority"
                u.actionIcon(button, icon)
                // The new group is appended at the end, so its rank is the current size plus one.
                // For example, with two groups chosen the new one becomes priority 3.
                button.contentDescription = "Add ${UiPresenter.priority(priority)} as priority ${policy.priorities.size + 1}"
                u.weighted(row, button)
            }
            u.add(body, row)
        }

        u.add(body, u.label("Fallback", true))
        val fallbackRow = u.row()
        // Only these three targeting values are offered as the fallback. The current one shows as
        // selected.
        listOf(Targeting.FIRST, Targeting.LAST, Targeting.STRONGEST).forEach { targeting ->
            val button = u.button(UiPresenter.targeting(targeting)) { change(body, onChange, policy.copy(targeting = targeting)) }
            button.tag = "strategy-fallback:$targeting"
            button.isSelected = policy.targeting == targeting
            u.weighted(fallbackRow, button)
        }
        u.add(body, fallbackRow)
        u.add(body, u.label("Siege includes sappers. Healers means menders. Support also includes wardens and speed bearers. Armored means enemies with base armor. A matching enemy belongs to its first matching group."))
        u.add(body, u.label("First: closest to the exit. Last: farthest from the exit. Strongest: most remaining hull."))
        u.add(body, u.label("Saving changes this tower and remembers your choice for newly built towers, including future runs. Other existing towers keep their own settings."))
        // Saving only calls onSave. This screen does not store the policy.
        val save = u.button("Save strategy") { if (body.isAttachedToWindow) onSave() }
        save.tag = "strategy-save"
        u.primary(save)
        u.actionIcon(save, R.drawable.ic_skill_check)
        u.add(body, save)
    }

    /**
     * Forwards a new policy only while the panel is attached. Edits from a detached panel are
     * dropped.
     */
    private fun change(body: LinearLayout, onChange: (TargetPolicy) -> Unit, policy: TargetPolicy) {
        if (body.isAttachedToWindow) onChange(policy)
    }

    /**
     * Takes the element out and reinserts it one place earlier or later. For example, with [A, B,
     * C], index 0 and delta 1 gives [B, A, C]. An out-of-range target would throw, so callers rely
     * on the disabled up and down buttons.
     */
    private fun move(policy: TargetPolicy, index: Int, body: LinearLayout, onChange: (TargetPolicy) -> Unit, delta: Int) {
        val mutable = policy.priorities.toMutableList()
        val moved = mutable.removeAt(index)
        mutable.add(index + delta, moved)
        change(body, onChange, policy.copy(priorities = mutable))
    }
}
