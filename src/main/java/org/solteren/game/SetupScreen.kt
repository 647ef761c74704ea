/*
 * Builds the run-setup form into a LinearLayout and keeps the draft RunConfig, the raw seed text,
 * an error message and two display flags between redraws. Each choice edits the draft, usually
 * stores it in settings through onSettings, and calls onChanged so the caller can rebuild the form
 * with render. reset rebuilds the draft from the stored last config, so it is meant to run before
 * the screen is first shown. The Start button turns the seed text into a number and hands onStart
 * the config that settings.nextConfig builds from the profile and that seed.
 */
package org.solteren.game

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import org.solteren.sim.BalanceV1
import org.solteren.sim.Difficulty
import org.solteren.sim.GameSettings
import org.solteren.sim.Maps
import org.solteren.sim.Mode
import org.solteren.sim.RunConfig

class SetupScreen(
    private val u: UiWidgets,
    private val snapshot: () -> UiSnapshot,
    private val onSettings: ((GameSettings) -> GameSettings) -> Unit,
    private val mapSelector: (LinearLayout, Boolean, String, Boolean, (String?) -> Unit) -> Unit,
    private val onChanged: () -> Unit,
    private val onStart: (RunConfig) -> Unit
) {
    private val activity: Context get() = u.context
    private fun text(c: LinearLayout, value: String) = u.add(c, u.label(value))
    private fun button(c: LinearLayout, value: String, id: Int = -1, action: () -> Unit) =
        u.button(value, id, action).also { u.add(c, it) }
    private fun row(c: LinearLayout, items: List<Button>) = u.row().also { row ->
        items.forEach { u.weighted(row, it) }
        u.add(c, row)
    }

    /**
     * The draft edited by the form; only this class can reassign it.
     */
    var setupConfig = RunConfig()
        private set
    var setupAdvanced = false
    /**
     * Raw seed text, kept here because render creates a fresh EditText on each redraw and refills
     * it from this value.
     */
    private var setupSeed = ""
    private var setupError = ""
    private var setupDoctrineNote = false

    /**
     * Restores the stored config but allows maintenance only at commander level 3 or higher. For
     * example, a stored "maintenance" at level 2 becomes "survey" and setupDoctrineNote turns
     * true.
     */
    fun reset() {
        val state = snapshot()
        setupConfig = state.settings.lastConfig.copy(
            mapId = Maps.newSelection(
                state.settings.lastConfig.mapId
            ),
            doctrine = if (state.settings.lastConfig.doctrine == "maintenance" &&
                BalanceV1.level(state.profile.commanderXp) >= 3
            ) "maintenance" else "survey"
        )
        setupSeed = ""
        setupError = ""
        setupAdvanced = false
        setupDoctrineNote = state.settings.lastConfig.doctrine != setupConfig.doctrine
    }

    private fun rememberConfig() {
        // The stored config always carries seed 1, so a remembered setup never holds a
        // per-run seed.
        val config = setupConfig.copy(seed = 1L)
        // The update is applied to the current settings, so only lastConfig changes and fields
        // such as randomMap keep their value.
        onSettings {
            it.copy(lastConfig = config)
        }
    }

    /**
     * The action runs before rememberConfig, so the stored config already holds the new choice
     * when onChanged triggers a redraw.
     */
    private fun renderChoice(
        label: String, id: Int, selected: Boolean, action: () -> Unit
    ) = u.button(label, id) {
        action(); rememberConfig(); onChanged()
    }.also { u.select(it, label, selected) }

    /**
     * bind receives a closure that refreshes the Start button from the current snapshot; the
     * caller decides when to run it.
     */
    fun render(c: LinearLayout, bind: ((() -> Unit) -> Unit)) {
        u.add(c, u.section("Map"))
        if (setupConfig.mode == Mode.EXPEDITION) {
            // In expedition mode the selector gets true and a callback that ignores any pick, so
            // the map cannot change here.
            mapSelector(c, snapshot().settings.randomMap, setupConfig.mapId, true) {}
        } else {
            // A null id means a random map: the previous mapId is kept and randomMap is stored as
            // true.
            mapSelector(c, snapshot().settings.randomMap, setupConfig.mapId, false) { id ->
                setupConfig = setupConfig.copy(mapId = id ?: setupConfig.mapId)
                val mapId = setupConfig.mapId
                onSettings { it.copy(randomMap = id == null, lastConfig = it.lastConfig.copy(mapId = mapId)) }
                onChanged()
            }
        }
        text(
            c,
            if (setupConfig.mode == Mode.EXPEDITION) {
                "Fixed two-stage route: Pine then Basalt."
            } else if (snapshot().settings.randomMap) "A route is chosen when you start." else if (Maps.get(
                    setupConfig.mapId
                ).objective != null
            ) "Protect the gate and relay." else "Protect the gate."
        )
        u.add(c, u.section("Mode"))
        // Makes one button per Mode entry; the exhaustive when means every new mode needs its own
        // view id.
        row(
            c, Mode.entries.map { mode ->
                renderChoice(UiPresenter.mode(mode), when (mode) {
                    Mode.MISSION -> R.id.setup_mode_mission
                    Mode.ENDLESS -> R.id.setup_mode_endless
                    Mode.EXPEDITION -> R.id.setup_mode_expedition
                }, setupConfig.mode == mode) {
                    setupConfig = setupConfig.copy(mode = mode)
                }
            }
        )
        text(
            c, when (setupConfig.mode) {
                Mode.MISSION -> "Short mission · ${setupConfig.waveLimit()} waves"
                Mode.ENDLESS -> "Keeps going · elites every 5 waves from wave 25"
                Mode.EXPEDITION -> "Two stages · ${setupConfig.waveLimit(1)} waves total"
            }
        )
        u.add(c, u.section("Difficulty"))
        row(
            c, Difficulty.entries.map { difficulty ->
                renderChoice(UiPresenter.difficulty(difficulty), when (difficulty) {
                    Difficulty.RELAXED -> R.id.setup_relaxed
                    Difficulty.STANDARD -> R.id.setup_standard
                    Difficulty.VETERAN -> R.id.setup_veteran
                }, setupConfig.difficulty == difficulty) {
                    setupConfig = setupConfig.copy(difficulty = difficulty)
                }
            })
        // The Relaxed line uses a fixed 80%, while every other difficulty shows its hpPercent.
        text(
            c, if (setupConfig.difficulty == Difficulty.RELAXED) {
                "80% base health · steady wave spacing"
            } else {
                "${setupConfig.difficulty.hpPercent}% base health · tighter waves and stronger late enemies"
            }
        )
        // Showing or hiding the advanced section is not stored in settings, and reset turns it
        // off.
        button(c, if (setupAdvanced) "Hide advanced" else "Advanced", R.id.setup_advanced) {
            setupAdvanced = !setupAdvanced
            onChanged()
        }
        if (setupAdvanced) {
            u.add(c, CheckBox(activity).apply {
                text = "Maze · towers shape the route"
                setTextColor(u.ink)
                minHeight = u.dp(48)
                isChecked = setupConfig.maze
                // Stores the maze choice without calling onChanged, because the checkbox already
                // shows the new state.
                setOnCheckedChangeListener { _, checked ->
                    setupConfig = setupConfig.copy(maze = checked)
                    rememberConfig()
                }
            })
            button(
                c,
                "Doctrine: ${if (setupConfig.doctrine == "survey") "Survey · extra range" else "Maintenance · cheaper repairs"}"
            ) {
                // Below level 3 the click only shows the unlock note. Otherwise any doctrine other
                // than "survey" flips back to "survey".
                if (BalanceV1.level(snapshot().profile.commanderXp) < 3) {
                    setupDoctrineNote = true
                } else {
                    setupConfig = setupConfig.copy(doctrine = if (setupConfig.doctrine == "survey") "maintenance" else "survey")
                    rememberConfig()
                }
                onChanged()
            }
            if (setupDoctrineNote) {
                text(c, "Maintenance unlocks at Steward level 3; Survey is available now.")
            }
            u.add(c, EditText(activity).apply {
                tag = "setup-seed"
                hint = "Seed for this run (optional)"
                setText(setupSeed)
                setTextColor(u.ink)
                setHintTextColor(u.muted)
                minimumHeight = u.dp(48)
                // Allows signed integers such as -42 at the keyboard level; parsing happens only
                // when Start is pressed.
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // Saves every keystroke without a redraw, so typing does not rebuild the
                        // field.
                        setupSeed = s?.toString().orEmpty()
                    }
                    override fun afterTextChanged(s: Editable?) {}
                })
            })
        }
        if (setupError.isNotEmpty()) text(c, setupError)
        val start = button(c, "Start planning", R.id.setup_start) {
            // A blank field uses System.nanoTime(). Text like "12a", or a number outside the Long
            // range, gives null and shows the error.
            val seed = if (setupSeed.isBlank()) System.nanoTime() else setupSeed.toLongOrNull()
            if (seed == null) {
                setupError = "Enter an integer seed."; onChanged()
            } else onStart(snapshot().settings.nextConfig(snapshot().profile, seed))
        }
        u.primary(start)
        bind {
            val state = snapshot()
            // Start stays disabled while settings are saving or while the snapshot reports an
            // error.
            start.isEnabled = !state.saving && state.error == null
            u.text(start, if (state.saving) "Saving choices…" else "Start planning")
        }
    }
}
