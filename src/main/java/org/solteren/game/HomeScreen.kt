/*
 * Rebuilds the home dashboard inside a given LinearLayout from an immutable UiSnapshot, wiring
 * every button to a closure in Actions. render clears the container, then stops early while
 * loading, on a load error, or while a finished run is still saving. Otherwise it branches on
 * whether a non-terminal world exists: a live run gets "Continue defense" plus a summary, and no
 * live run gets map, preview and difficulty pickers. Settings changes go out through
 * Actions.settings as copy functions, so the caller applies them to its current settings and
 * renders again.
 */
package org.solteren.game

import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import org.solteren.sim.Difficulty
import org.solteren.sim.GameSettings
import org.solteren.sim.Maps
import org.solteren.sim.Mode
import org.solteren.sim.RunResult
import org.solteren.sim.SpecialMissions

// Home dashboard: resume or launch the defense, choose run setup, and open
// records, progress, special missions and settings.
//
// It owns no state: the caller passes the snapshot and closures.
class HomeScreen(private val u: UiWidgets) {

    /**
     * settings takes a transform from old GameSettings to new rather than a value, so each tap
     * only edits the fields it owns.
     */
    data class Actions(
        val play: () -> Unit,
        val choose: () -> Unit,
        val settings: (((GameSettings) -> GameSettings) -> Unit),
        val specials: () -> Unit,
        val records: () -> Unit,
        val progress: () -> Unit,
        val about: () -> Unit,
        val lastResult: (RunResult) -> Unit,
        val retryLoad: () -> Unit,
    )

    fun render(
        c: LinearLayout,
        s: UiSnapshot,
        a: Actions,
        mapSelector: (LinearLayout, Boolean, String, Boolean,
            (String?) -> Unit) -> Unit,
    ) {
        /**
         * Each call rebuilds everything from s, so calling render again after a snapshot change
         * never duplicates views.
         */
        c.removeAllViews()

        // Title strip.
        val titleRow = u.row().apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, u.dp(16), 0, u.dp(20))
        }
        val bastion = ImageView(u.context).apply {
            setImageResource(R.drawable.ic_bastion)
            contentDescription = "Quiet Bastion key watchtower"
        }
        titleRow.addView(bastion, LinearLayout.LayoutParams(u.dp(52), u.dp(52)))
        titleRow.addView(u.heading("Quiet Bastion"), LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = u.dp(12) })
        u.add(c, titleRow)
        u.add(c, u.label("The Unlisted Valley"))
        u.add(c, u.label("Offline · local saves · open source").apply { setTextColor(u.muted) })

        // Loading / error state, with a retry when loading failed.
        if (!s.loaded || s.error != null) {
            // The error text wins over "Loading…", and the retry button only appears for an error,
            // not while loading.
            u.add(c, u.label(s.error ?: "Loading…"))
            if (s.error != null) u.add(c, u.button("Retry loading", onTap = a.retryLoad))
            // Nothing below is built until loading has succeeded without an error.
            return
        }
        val world = s.world
        /**
         * A missing world and an ended world both count as not live, so either one leads to the
         * setup branch.
         */
        val live = world != null && !world.terminal

        // While a finished run is still being saved, show only the saving notice.
        if (s.saving && world != null && world.terminal) {
            // This only applies to an ended run; a live world that is saving still renders, with
            // Play disabled.
            u.add(c, u.label("Saving…"))
            return
        }

        // Primary action: the largest touch target above every secondary.
        val play = u.button(
            if (live) "Continue defense" else "Play", R.id.home_primary, a.play)
        u.primary(play)
        play.minimumHeight = u.dp(56)
        play.isEnabled = !s.saving
        u.add(c, play)

        if (live) {
            // A special mission's title takes precedence over the map's title whenever scenarioId
            // is set.
            val name = world.config.scenarioId?.let { SpecialMissions.get(it).title }
                ?: Maps.get(world.mapId).title
            u.add(c, u.label("$name · ${world.completedWaves} waves cleared"))
            u.add(c, u.button("New defense…", R.id.home_choose, a.choose))
        } else {
            // Quick map selection with a preview slot.
            mapSelector(c, s.settings.randomMap, s.settings.lastConfig.mapId,
                s.settings.lastConfig.mode == Mode.EXPEDITION) { map ->
                a.settings { st ->
                    st.copy(
                        lastConfig = st.lastConfig.copy(
                            mapId = map ?: st.lastConfig.mapId),
                        randomMap = map == null,
                    )
                }
            }
            // A preview is drawn only for a fixed map outside EXPEDITION mode, and none is drawn
            // if no map matches.
            if (!s.settings.randomMap && s.settings.lastConfig.mode != Mode.EXPEDITION) {
                val preview = Maps.all.firstOrNull {
                    it.id == Maps.newSelection(s.settings.lastConfig.mapId)
                }
                preview?.let {
                    c.addView(MapPreview(u.context, it, s.settings.lastConfig.maze),
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            u.dp(120)))
                }
            }
            // Difficulty picker, one weighted button per difficulty.
            val difficulty = u.row()
            for (choice in Difficulty.entries) {
                // Each button's closure captures its own choice, so a tap writes exactly that
                // difficulty into lastConfig.
                val button = u.button(UiPresenter.difficulty(choice), onTap = {
                    a.settings { st ->
                        st.copy(lastConfig = st.lastConfig.copy(difficulty = choice))
                    }
                })
                // Only the button matching the saved difficulty is marked selected.
                u.select(button, UiPresenter.difficulty(choice),
                    s.settings.lastConfig.difficulty == choice)
                button.setPadding(u.dp(4), u.dp(8), u.dp(4), u.dp(8))
                u.weighted(difficulty, button)
            }
            u.add(c, difficulty)
            u.add(c, u.button("Modes & options", R.id.home_choose, a.choose))
        }
        val specials = u.button("Special missions", onTap = a.specials)
        specials.tag = "home-specials"
        u.add(c, specials)

        // Secondary records / insight.
        u.add(c, u.section("Game"))
        val rec = u.row()
        for (secondary in listOf(
            u.button("Records", onTap = a.records),
            u.button("Progress", R.id.home_progress, a.progress),
            u.button("Help & settings", onTap = a.about),
        )) {
            u.weighted(rec, secondary)
        }
        u.add(c, rec)
        if (!live) {
            // Shown only without a live run, using the newest entry in results; an empty list adds
            // no button.
            s.profile.results.lastOrNull()?.let { result ->
                u.add(c, u.button("Last result", onTap = { a.lastResult(result) }))
            }
        }
    }
}
