/*
 * Fills a container with fixed help text: each topic is a bold heading label followed by plain
 * paragraph labels, appended in order. Only the tier 7–10 wave counts come from the simulation;
 * every other rule and number is literal text.
 */
package org.solteren.game

import android.widget.LinearLayout

import org.solteren.sim.TowerEvolution

internal class HelpScreen(private val u: UiWidgets) {
    /**
     * Wraps one label in u.add so each line below is a single call.
     */
    private fun add(c: LinearLayout, text: String, bold: Boolean) = u.add(c, u.label(text, bold))

    /**
     * Only appends; children already in c stay, so a second call repeats all text.
     */
    fun render(c: LinearLayout) {
        add(c,"Build",true)
        // Button names here are plain words, not read from the controls, so they must be kept in
        // step by hand.
        add(c,"Tap free ground and choose a tower icon. Review its range, role and price, then press Place or Queue. A preview spends nothing. Tap a built tower for upgrades, repair and targeting. Branch opens an icon network grouped by Weapon, Structure and Stealth. Select a node for effects, stat changes and missing requirements. Last targeting attacks the enemy farthest from the exit.",false)
        add(c,"Specialization network",true)
        // The six-skill cap and reset rules are stated literally here, not read from the
        // simulation.
        add(c,"Branch also opens Weapon, Structure and Stealth paths. Learn a foundation before its connected choices. Tier and tower XP unlock skills; XP is never spent. Each tower holds up to six skills, kept after XP loss. Opposing final choices exclude each other. A paid reset between attacks clears skills without refund.",false)
        add(c,"The S badge means hidden from siege. Veil trades damage and firing speed for concealment, even while firing. Repair and downtime expose it (!); Shrouded Workshop keeps those hidden but reduces max HP. Wrecks and recovery are always exposed. Concealment never removes a tower from the maze.",false)
        add(c,"Pause and waves",true)
        // Pause behaviour is only described; nothing in this class pauses or resumes.
        add(c,"Building and tower actions do not pause combat. Use Pause to plan. Close menus to return; manual and danger pauses stay active.",false)
        add(c,"Forecast lists the next wave and early-call bonus. Tap Next wave repeatedly to overlap waves. Tapping while paused starts play. Automation keeps its own pacing.",false)
        add(c,"Defenses",true)
        // Thresholds come from TowerEvolution.requiredWaves for tiers 7 through 10, joined with
        // commas, so this sentence follows the simulation; the tier caps, 60 seconds and 25% are
        // still literals.
        add(c,"Endless towers reach tier 10; finite defenses stop at tier 6. Clear ${(7..10).joinToString(", ") { TowerEvolution.requiredWaves(it).toString() }} waves for tiers 7–10. Choose a branch at tier 2 and an evolution at tier 4. Kills and assists earn veteran XP. Surviving hits and repairing combat damage build resilience. Critical towers lose some earned progress after 60 active combat seconds without care; purchased upgrades stay. Destruction loses 25% of earned progress. Pauses and time away never cause decay.",false)
        add(c,"Siege crawlers and Sappers attack defenses. Critical towers fire slower. Recovering a wreck keeps its tier and branch. Targeting is below the upgrade controls; More opens stats, maintenance and removal.",false)
        add(c,"On-map arrow badges mark unlocked upgrades; fork badges mark branch choices. Bright badges are affordable now; muted badges need more credits.",false)
        add(c,"In Maze mode, towers shape routes. Every enemy and entrance needs a path. Changes that lengthen an enemy’s route wait until the field is clear. Wrecks still block tiles.",false)
        add(c,"Mara and Citadel",true)
        // The 500 credits and 180 seconds are literals and must be edited if redeploy rules
        // change.
        add(c,"Mara can move. Level 3 unlocks Brace: six seconds of reduced damage. Redeploying after defeat costs 500 credits and requires 180 active seconds. Citadel is stationary; only one is allowed per run.",false)
        add(c,"Plans and saves",true)
        // The repair choices Global, 30%, 50%, 70% and Off are listed by hand.
        add(c,"Drag the right grip to reorder a plan; the left cross deletes it. Ready queued actions pay in priority order; waiting plans do not block other defenders. Affordable paused purchases happen immediately, even with waiting plans. Each upgrade shows the current tower level and its queued level change. Do next moves a purchase and its required earlier steps ahead of other defenders. Completed purchases lists the actual payment order for this session; repairs still need time to finish. Automatic repairs take priority over queued purchases within their configured limits. The bottom controls let you change auto-repair while paused: Global, 30%, 50%, 70%, or Off for one tower. Repair costs can change with damage. Automation preferences carry forward. Automatic recovery is opt-in; cancelling its plan dismisses it for that wreck. A danger pause requires Play.",false)
        // Final paragraph; later topics go after it to keep reading order.
        add(c,"Cooldowns stop while paused, in camp or in the background. Home saves the current run. Expedition carries gate health, credits, defenses and cooldowns to Basalt; carried placement is free. Defeat or ending a defense makes it permanent.",false)
    }
}
