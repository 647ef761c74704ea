/*
 * Fills a layout with the end-of-run summary: the outcome banner, the title, a map and mode line,
 * and a card with score and waves. Action buttons follow, then collapsible sections for awards and
 * run details. Try again appears only when a retry config is given, and it passes that config to
 * onRetry. Try again and Switch map stay disabled until ready is true, while Home is always
 * enabled.
 */
package org.solteren.game

import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import org.solteren.sim.BattleRecord
import org.solteren.sim.Catalog
import org.solteren.sim.Maps
import org.solteren.sim.Phase
import org.solteren.sim.RunConfig
import org.solteren.sim.RunResult
import org.solteren.sim.SpecialMissions

/** Final-result presentation. */
internal class ResultScreen(private val u: UiWidgets) {
    fun render(
        c: LinearLayout,
        result: RunResult,
        retry: RunConfig?,
        ready: Boolean,
        onRetry: (RunConfig) -> Unit,
        onNew: () -> Unit,
        onHome: () -> Unit
    ) {
        u.add(c, u.label(if (result.outcome == Phase.VICTORY) "DEFENSE COMPLETE" else "GAME OVER", true).apply {
            textSize = 32f
        })
        // isAccessibilityHeading exists only from API 28, so on older devices the title is added
        // without it.
        u.add(c, u.heading(UiPresenter.resultTitle(result)).apply {
            id = R.id.result_title
            if (Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
        })
        // Scenario runs get their mission title as a prefix; other runs get an empty prefix.
        u.add(c, u.label("${result.scenarioId?.let { SpecialMissions.get(it).title + " · " } ?: ""}${Maps.get(result.mapId).title} · ${UiPresenter.mode(result.mode)} · ${UiPresenter.difficulty(result.difficulty)}").apply {
            setTextColor(u.muted)
        })
        val summary = u.card()
        // Scenario runs show no score, only the waves completed.
        if (result.scenarioId == null) summary.metric("Score", BattleRecord.score(result).toString())
        summary.metric("Waves completed", result.completedWaves.toString())
        u.add(c, summary)
        retry?.let {
            u.add(c, u.button("Try again", R.id.result_play_again) { onRetry(it) }.also { button ->
                button.isEnabled = ready
                u.primary(button)
            })
        }
        u.add(c, u.button("Switch map") { onNew() }.apply {
            isEnabled = ready
            // This tag is a lookup key for the button, which, unlike the other two buttons, is
            // created without a resource id.
            tag = "result-switch-map"
        })
        u.add(c, u.button("Home", R.id.result_home) { onHome() })
        if (result.awards.isNotEmpty()) {
            u.expandable(c, "Awards earned · ${result.awards.size}") {
                // Awards with no entry in achievementDescriptions are skipped, so the count in the
                // header can exceed the number of lines shown.
                result.awards.forEach { award -> Catalog.achievementDescriptions[award]?.let { description -> u.add(it, u.label("✓ $description")) } }
            }
        }
        u.expandable(c, "Run details") {
            val stats = u.card()
            stats.metric("Active time", UiPresenter.duration(result.ticks))
            stats.metric("Enemies leaked", result.leaks.toString())
            stats.metric("Defenses lost", result.lostTowers.toString())
            u.add(it, stats)
            val xp = u.card()
            u.add(xp, u.label("Battle XP", true))
            // Entries with zero or negative XP are dropped. If all three drop, the card shows a
            // single "No battle XP earned" line.
            val gains = listOf("Steward" to result.commanderXp, "Mara" to result.maraXp, "Citadel" to result.citadelXp).filter { it.second > 0 }
            if (gains.isEmpty()) u.add(xp, u.label("No battle XP earned"))
            else gains.forEach { (name, amount) -> xp.metric(name, "+$amount XP") }
            u.add(it, xp)
        }
    }

    /**
     * Adds one two-column row to the receiver: the muted name on the left and the bold value
     * aligned right, each with equal weight.
     */
    private fun LinearLayout.metric(name: String, value: String) {
        val row = u.row()
        row.gravity = Gravity.CENTER_VERTICAL
        row.addView(u.label(name).apply { setTextColor(u.muted) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(u.label(value, true).apply { gravity = Gravity.END }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        u.add(this, row)
    }
}
