/*
 * Builds the local records view inside the given layout: a header with the high score and run
 * count, a row of four tab buttons, then the content of the selected tab. Tab 2 shows combined
 * damage statistics, tab 3 and above hand off to AwardsScreen, and tabs 0 and 1 show a paged list
 * of result cards. Tab and page changes are not applied here. They go out through onTab and
 * onPage, so the caller must re-render, and each card's button passes its RunResult to onResult.
 */
package org.solteren.game

import android.widget.Button
import android.widget.LinearLayout
import org.solteren.sim.BattleRecord
import org.solteren.sim.Catalog
import org.solteren.sim.Maps
import org.solteren.sim.ProfileState
import org.solteren.sim.RunResult
import org.solteren.sim.SpecialMissions
import org.solteren.sim.WorldState

/** Local-record rendering. */
internal class RecordsScreen(private val u: UiWidgets) {
    private fun add(c: LinearLayout, text: String, bold: Boolean = false) = u.add(c, u.label(text, bold))
    private fun row(c: LinearLayout, buttons: List<Button>) {
        val row = u.row()
        buttons.forEach { u.weighted(row, it) }
        u.add(c, row)
    }
    private fun button(c: LinearLayout, text: String, action: () -> Unit) = u.add(c, u.button(text) { action() })
    private fun details(c: LinearLayout, label: String, render: (LinearLayout) -> Unit) = u.expandable(c, label, render = render)

    fun render(
        c: LinearLayout,
        profile: ProfileState,
        world: WorldState?,
        tab: Int,
        page: Int,
        onTab: (Int) -> Unit,
        onPage: (Int) -> Unit,
        onResult: (RunResult) -> Unit
    ) {
        // Tab 1 keeps this BattleRecord.best list, and tab 0 replaces it with the results in
        // reverse order. The header uses the first element as the high score and shows 0 when
        // there are no records.
        var records = BattleRecord.best(profile.bestRuns + profile.results)
        val best = records.firstOrNull()
        add(c, "High score · ${best?.let(BattleRecord::score) ?: 0}", true)
        add(c, "${profile.settledRunIds.size} runs · ${UiPresenter.duration(profile.lifetimeTicks)} tracked playtime")
        // Each label's position in this list is the tab number tested by the when below, so
        // reordering the labels changes which branch each button opens.
        row(c, listOf("Recent", "Best", "Damage", "Awards").mapIndexed { index, label ->
            u.button(label) { onTab(index) }.also { tabButton ->
                u.select(tabButton, label, tab == index)
                tabButton.textSize = 12f
                tabButton.setPadding(u.dp(3), u.dp(4), u.dp(3), u.dp(4))
            }
        })
        when (tab) {
            2 -> {
                // The live run is counted only while it is neither terminal nor listed in
                // settledRunIds. Otherwise an empty BattleRecord is merged, and the current-run
                // column shows 0.
                val live = world?.takeUnless { it.terminal || it.runId in profile.settledRunIds }
                val display = profile.lifetimeCombat.merged(live?.combat ?: BattleRecord())
                add(c, "Tracked damage · total / current run", true)
                (Catalog.towers.keys + "mara").forEach { family ->
                    add(c, "${UiPresenter.family(family)} · ${display.damageByFamily[family] ?: 0} / ${live?.combat?.damageByFamily?.get(family) ?: 0}")
                }
                add(c, "${display.kills} kills · ${display.bosses} commanders · ${display.siegeKills} siege kills")
                add(c, "${display.repairedHp} HP repaired · ${display.towersBuilt} built · ${display.armorPackages} armor fitted")
                details(c, "Tracking") {
                    add(it, "Effective damage excludes armor absorption and overkill. Totals include the current run. Damage tracking begins with this update; older saves have incomplete combat statistics. Playtime counts active simulation time in completed records.")
                }
                // Returning here skips the record list, the paging row and the Scoring section.
                return
            }
            0 -> records = profile.results.asReversed()
            1 -> Unit
            else -> {
                AwardsScreen(u).render(c, profile)
                return
            }
        }
        // With no records, the paging row is still added below, with both buttons disabled.
        if (records.isEmpty()) add(c, "Finish a run to start your record.")
        // Page p shows records p*10 through p*10+9; for example, page 2 of 25 records shows
        // indices 20–24. A page past the end shows no cards.
        records.drop(page * 10).take(10).forEach { result ->
            val card = u.card()
            // Scenario runs are titled by their mission. Other runs are titled by their score and
            // wave count.
            add(card, result.scenarioId?.let { SpecialMissions.get(it).title } ?: "${BattleRecord.score(result)} · ${result.completedWaves} waves", true)
            add(card, "${Maps.get(result.mapId).title} · ${UiPresenter.mode(result.mode)} · ${UiPresenter.difficulty(result.difficulty)}")
            add(card, "${UiPresenter.duration(result.ticks)} · ${result.leaks} leaks · ${result.lostTowers} lost")
            button(card, "View result") { onResult(result) }
            u.add(c, card)
        }
        // Previous never requests a page below 0 and is disabled on page 0.
        val previous = u.button("Previous") { onPage((page - 1).coerceAtLeast(0)) }.apply { isEnabled = page > 0 }
        // Next is enabled only when a later page has records. With 25 records, page 1 checks 20 <
        // 25 and is enabled, while page 2 checks 30 < 25 and is disabled.
        val next = u.button("Next") { onPage(page + 1) }.apply { isEnabled = (page + 1) * 10 < records.size }
        row(c, listOf(previous, next))
        if (tab == 1) add(c, "Special missions have separate completion records in Awards.")
        details(c, "Scoring") {
            add(it, "1,000 per completed wave × difficulty (Relaxed 75%, Standard 100%, Veteran 125%), minus 50 per leak and 25 per lost tower. Latest 100 runs and best 10 are retained. History is ordered newest first.")
        }
    }
}
