/*
 * Builds the special-mission picker and a single mission's briefing page into a caller-supplied
 * LinearLayout, creating every view through UiWidgets. The catalog lays missions out as clickable
 * cards and passes the chosen mission id to onSelect. The briefing adds the mission's heading,
 * start button and details, then returns the start button to the caller.
 */
package org.solteren.game

import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import org.solteren.sim.Maps
import org.solteren.sim.MissionDefinition
import org.solteren.sim.ProfileState
import org.solteren.sim.SpecialMissions

internal class SpecialMissionsScreen(private val widgets: UiWidgets) {
    fun catalog(container: LinearLayout, profile: ProfileState, lastSelected: String?, onSelect: (String) -> Unit) {
        widgets.add(container, widgets.label("Defend the valley's free routes. Each mission has its own equipment and wave plan."))
        // chunked(2) puts two missions in each row; with an odd count the last row holds one card,
        // which its 1f weight stretches across the whole row.
        SpecialMissions.all.chunked(2).forEach { rowMissions ->
            widgets.add(container, widgets.row().apply {
                for (mission in rowMissions) {
                    addView(widgets.card().apply {
                        tag = "mission:${mission.id}"
                        isClickable = true
                        isFocusable = true
                        // Screen readers get the title, wave count, brief and completion status in
                        // one string, while the visible card shows completion only as a check
                        // mark.
                        contentDescription = "${mission.title}. ${mission.waves} waves. ${mission.brief}${
                            if (mission.id in profile.completedScenarios) " Completed." else ""
                        }"
                        setOnClickListener { onSelect(mission.id) }
                        // -1 is MATCH_PARENT, so the preview spans the card's width at a fixed
                        // 112dp height.
                        addView(MapPreview(widgets.context, Maps.get(mission.mapId)), LinearLayout.LayoutParams(-1, widgets.dp(112)))
                        if (mission.id == lastSelected) widgets.add(this, widgets.label("Last selected").apply {
                            textSize = 12f
                            setTextColor(widgets.muted)
                        })
                        widgets.add(this, widgets.label(mission.title, true).apply { textSize = 15f })
                        widgets.add(this, widgets.label("${mission.waves} waves${if (mission.id in profile.completedScenarios) " · ✓" else ""}"))
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        setMargins(widgets.dp(3), widgets.dp(3), widgets.dp(3), widgets.dp(3))
                    })
                }
            })
        }
    }

    fun briefing(container: LinearLayout, mission: MissionDefinition, completed: Boolean, ready: Boolean, onStart: () -> Unit): Button {
        widgets.add(container, widgets.heading(mission.title))
        // The button starts disabled whenever ready is false; its click calls onStart.
        return widgets.button("Start planning") { onStart() }.apply {
            tag = "mission-start"
            isEnabled = ready
            widgets.primary(this)
        }.also { widgets.add(container, it) }.also {
            widgets.add(container, widgets.label("${Maps.get(mission.mapId).title} · ${mission.waves} waves · Standard · ${mission.credits} credits${if (completed) " · Completed ✓" else ""}"))
            container.addView(MapPreview(widgets.context, Maps.get(mission.mapId)), LinearLayout.LayoutParams(-1, widgets.dp(180)))
            widgets.add(container, widgets.label(mission.brief, true))
            widgets.add(container, widgets.label(mission.tip))
            // The collapsible Dispatch section appears only when WorldLore has text for this
            // mission id.
            WorldLore.missionDispatches[mission.id]?.let { lore -> widgets.expandable(container, "Dispatch") { widgets.add(it, widgets.label(lore)) } }
            // An empty families list is shown as the full equipment catalog rather than an empty
            // list.
            widgets.add(container, widgets.label(
                if (mission.families.isEmpty()) "Full catalog · Mara and Citadel follow their wave requirements"
                else "Equipment: ${mission.families.joinToString { UiPresenter.family(it) }}"
            ))
            if (mission.maze) widgets.add(container, widgets.label("Maze routes · towers shape the road"))
        }
    }
}
