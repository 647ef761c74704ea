/*
 * Lists every catalog award as a card, with unlocked awards first, under a header that counts
 * unlocked awards and completed special missions. Each description is split into a title and a
 * body at a colon if it has one, otherwise at an em dash. Locked awards that `awardProgress` knows
 * get a progress line computed from the profile.
 */
package org.solteren.game

import android.widget.LinearLayout
import org.solteren.sim.BattleRecord
import org.solteren.sim.Catalog
import org.solteren.sim.Maps
import org.solteren.sim.ProfileState
import org.solteren.sim.SpecialMissions

internal class AwardsScreen(private val u: UiWidgets) {
    fun render(c: LinearLayout, profile: ProfileState) {
        u.add(
            c,
            u.label(
                "${profile.achievements.size}/${Catalog.achievementDescriptions.size} awards · " +
                    "${profile.completedScenarios.size}/${SpecialMissions.all.size} special missions",
                true,
            )
        )
        Catalog.achievementDescriptions.entries
            .sortedBy { if (it.key in profile.achievements) 0 else 1 }
            .forEach { award ->
                val unlocked = award.key in profile.achievements
                val card = u.card()
                // A colon takes precedence: "Builder: place towers" gives the title "Builder" and
                // the body "place towers".
                val separator = if (award.value.contains(':')) ':' else '—'
                val title = "${if (unlocked) "✓" else "○"} ${award.value.substringBefore(separator).trim()}"
                u.add(card, u.label(title, true))
                // If neither separator occurs, both calls fall back to the whole text, so the
                // title and the body repeat the full description.
                u.add(card, u.label(award.value.substringAfter(separator, award.value).trim()))
                if (!unlocked) {
                    awardProgress(award.key, profile)?.let { (done, goal) ->
                        u.add(
                            card,
                            u.label(
                                "${done.coerceAtMost(goal)} / $goal",
                            ).apply { setTextColor(u.muted) }
                        )
                    }
                }
                u.add(c, card)
            }
    }

    /**
     * Returns a (done, goal) pair for tracked ids, or null for any other id, which then shows no
     * progress line.
     */
    private fun awardProgress(id: String, profile: ProfileState): Pair<Long, Long>? = when (id) {
        "field_agent" -> profile.completedScenarios.size.toLong() to 4L
        "all_routes" -> profile.completedMaps.distinct()
            .count { it in Maps.selectableIds }.toLong() to Maps.selectable.size.toLong()
        "cartographer" -> profile.completedMaps.distinct()
            .count { it in Maps.ids }.toLong() to 6L
        "quartermaster" -> profile.lifetimeCombat.towersBuilt to 100L
        "million_damage" -> profile.lifetimeCombat.damageByFamily.values
            .fold(0L) { total, damage -> BattleRecord.add(total, damage) } to 1_000_000L
        "lance_master" -> (profile.lifetimeCombat.damageByFamily["lance"] ?: 0L) to 100_000L
        "pulse_master" -> (profile.lifetimeCombat.damageByFamily["pulse"] ?: 0L) to 50_000L
        "field_mechanic" -> profile.lifetimeCombat.repairedHp to 10_000L
        "common_cause" -> profile.completedScenarios.size.toLong() to SpecialMissions.all.size.toLong()
        "first_contract" -> profile.completedScenarios.size.toLong() to 1L
        else -> null
    }
}
