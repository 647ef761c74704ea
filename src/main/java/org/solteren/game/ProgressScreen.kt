/*
 * Builds the profile progress page inside a given LinearLayout using the UiWidgets helpers. render
 * adds three experience cards through level, then award and mission buttons that call the caller's
 * callbacks, then collapsible sections filled by renderRoutes and renderBest. Everything is read
 * from the ProfileState passed in, and views are only added to the container, never removed.
 */
package org.solteren.game

import android.widget.LinearLayout
import org.solteren.sim.BalanceV1
import org.solteren.sim.Catalog
import org.solteren.sim.Difficulty
import org.solteren.sim.Maps
import org.solteren.sim.Mode
import org.solteren.sim.ProfileState
import org.solteren.sim.SpecialMissions

internal class ProgressScreen(private val u: UiWidgets) {
    fun render(c: LinearLayout, p: ProfileState, onAwards: () -> Unit, onMissions: () -> Unit) {
        level(c, "Steward", p.commanderXp, "Defense hull strength · Survey range · Maintenance from level 3")
        level(c, "Mara", p.maraXp, "Hull and damage · Brace from level 3 · arrives from wave 6")
        level(c, "Citadel", p.citadelXp, "Hull and damage · nearby defense aura from level 3 · arrives from wave 12")
        u.add(c, u.label("Levels apply when a defense starts. Completed waves earn XP, including a lost defense."))
        u.add(c, u.button("Awards · ${p.achievements.size}/${Catalog.achievementDescriptions.size}", onTap = onAwards))
        u.add(c, u.button("Special missions · ${p.completedScenarios.size}/${SpecialMissions.all.size}", onTap = onMissions))
        // Completed ids outside the selectable set are not counted, so the numerator matches the
        // selectable total.
        val selectable = p.completedMaps.count { it in Maps.selectableIds }
        u.expandable(c, "Routes secured · $selectable/${Maps.selectable.size}") { renderRoutes(it, p) }
        // With no recorded best results the section is left out rather than shown empty.
        if (p.bestWaves.isNotEmpty()) {
            u.expandable(c, "Best defenses") { renderBest(it, p) }
        }
    }

    private fun renderRoutes(body: LinearLayout, state: ProfileState) {
        Maps.selectable.forEach { definition ->
            val marker = if (definition.id in state.completedMaps) "✓" else "○"
            u.add(body, u.label("$marker ${definition.title}"))
        }
    }

    // Keys are "special:<missionId>" or "<mode>:<mapId>:<difficulty>:<maze>"
    private fun renderBest(body: LinearLayout, state: ProfileState) {
        state.bestWaves.forEach { (key, waves) ->
            val parts = key.split(':')
            // A key such as "special:abc" whose id matches no mission is skipped with no label.
            if (parts.firstOrNull() == "special") {
                val mission = parts.getOrNull(1)?.let { id -> SpecialMissions.all.firstOrNull { it.id == id } }
                if (mission != null) u.add(body, u.label("${mission.title} · $waves waves"))
                return@forEach
            }
            // Each part of a regular key falls back on its own: an unknown mode reads "Defense",
            // an unknown map reads "Settlement", an unknown difficulty leaves that slot blank, and
            // only the exact text "true" adds the Maze suffix.
            val mode = Mode.entries.firstOrNull { it.name == parts.getOrNull(0) }
                ?.let(UiPresenter::mode) ?: "Defense"
            val map = parts.getOrNull(1)?.takeIf { it in Maps.ids }?.let { Maps.get(it).title } ?: "Settlement"
            val difficulty = Difficulty.entries.firstOrNull { it.name == parts.getOrNull(2) }
                ?.let(UiPresenter::difficulty) ?: ""
            val maze = if (parts.getOrNull(3) == "true") " · Maze" else ""
            u.add(body, u.label("$map · $mode · $difficulty$maze: $waves waves"))
        }
    }

    private fun level(c: LinearLayout, name: String, xp: Long, summary: String) {
        val level = BalanceV1.level(xp)
        val card = u.card()
        u.add(card, u.label("$name · $level / 6", true))
        // The target is the entry of BalanceV1.levels at the current level index, so level 2 shows
        // xp against levels[2]. At level 6 or above no lookup happens.
        u.add(card, u.label(if (level >= 6) "$xp XP · maximum level" else "$xp / ${BalanceV1.levels[level]} XP"))
        u.add(card, u.label(summary).apply { setTextColor(u.muted) })
        u.add(c, card)
    }
}
