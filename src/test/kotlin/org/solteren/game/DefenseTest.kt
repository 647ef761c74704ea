/*
 * Runs whole player flows in the app. It covers the hero, editing the purchase queue by buttons
 * and by dragging, automation carried into a new run, an expedition stage change, tower branches
 * and skills, targeting, awards, the forecast and the menu. Many tests build a WorldState with
 * GameEngine.create and then copy in the fields they need. continued() writes that state as the
 * saved active run before the activity starts, so the primary home button resumes it. The rest
 * start a fresh run through started().
 */
package org.solteren.game

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.solteren.sim.Cell
import org.solteren.sim.DefenseWaves
import org.solteren.sim.GameEngine
import org.solteren.sim.HeroState
import org.solteren.sim.Maps
import org.solteren.sim.Mode
import org.solteren.sim.PauseReason
import org.solteren.sim.Phase
import org.solteren.sim.ProfileState
import org.solteren.sim.RunConfig
import org.solteren.sim.SaveAggregate
import org.solteren.sim.SnapshotCodec
import org.solteren.sim.TargetPolicy
import org.solteren.sim.TargetPriority
import org.solteren.sim.Targeting
import org.solteren.sim.TowerState
import org.solteren.sim.WavePlan
import org.solteren.sim.WaveRuntime
import org.solteren.sim.WorldState

@RunWith(RobolectricTestRunner::class)
class DefenseTest {
    private fun started(): AppDriver = AppDriver().apply { idle(); click(R.id.home_primary); idle() }

    /** Opens the app on a saved run and continues it. */
    private fun continued(world: WorldState): AppDriver {
        // The snapshot must be written before AppDriver is constructed, because the home screen
        // reads the save when it opens.
        AndroidSaveStorage(RuntimeEnvironment.getApplication()).writeAtomic(SnapshotCodec.encode(SaveAggregate(activeRun = world)))
        return AppDriver().apply { idle(); click(R.id.home_primary); idle() }
    }

    @Test
    fun maraDeploysFromWaveSixAndMoves() {
        val config = RunConfig("checkpoint", Mode.ENDLESS, seed = 2)
        // The run is placed just after wave 6, with wave 7 already planned, 500 credits and a user
        // pause.
        val app = continued(GameEngine.create(config, ProfileState()).world.copy(
            phase = Phase.ACTIVE, lastLaunchedWave = 6, completedWaves = 6, credits = 500,
            nextPlan = DefenseWaves.plan(config, 7, Maps.get("checkpoint")), pauseReasons = listOf(PauseReason.USER),
        ))
        app.click(R.id.hud_hero)
        app.clickText("Deploy Mara")
        // The chosen cell is tapped as the deploy spot, and tactical_commit confirms it.
        val cell = app.freeCell()
        app.tap(cell)
        app.click(R.id.tactical_commit)
        app.idle()
        assertEquals(cell, app.run().hero.cell)
        app.click(R.id.hud_hero)
        app.click(R.id.hero_move)
        val target = app.freeCell()
        app.tap(target)
        app.idle()
        // After a move order, the test checks the hero's destination rather than its cell.
        assertEquals(target, app.run().hero.destination)
    }

    @Test
    fun twoQueuedPurchasesAreReorderedAndOneRemoved() {
        val app = started()
        // Five placement taps must leave exactly two rows in the purchase queue, as the next
        // assertion requires.
        repeat(5) { app.placeWatch() }
        val queued = app.run().queue.map { it.id }
        assertEquals(2, queued.size)
        app.click(R.id.hud_plan)
        // Moving the second of two rows to the front reverses their order.
        app.clickTag("queue-group-first:${queued[1]}")
        app.idle()
        assertEquals(queued.reversed(), app.run().queue.map { it.id })
        app.clickTag("queue-view-list")
        // The list view is opened first, so that the delete control for a single row can be
        // reached.
        app.clickTag("queue-delete:${queued[1]}")
        app.idle()
        assertEquals(listOf(queued[0]), app.run().queue.map { it.id })
    }

    @Test
    fun aPurchaseDraggedToTheListsBottomMovesInAWindowBelowTheScreenTop() {
        val app = started()
        repeat(5) { app.placeWatch() }
        val queued = app.run().queue.map { it.id }
        // Offsetting the window by 300 means screen and window coordinates differ, so the drag
        // must still land on the right row.
        app.activity.window.attributes = app.activity.window.attributes.apply { y = 300 }
        app.click(R.id.hud_plan)
        app.clickTag("queue-view-list")
        val handle = app.tagged("queue-drag:${queued[0]}")
        // Parents are walked up until the enclosing ScrollView is found, which lets the loop's
        // smart cast give the scroll calls below.
        var scroll = handle.parent
        while (scroll !is ScrollView) scroll = scroll.parent
        // Returns a view's y position on the screen.
        fun top(view: View) = IntArray(2).also { view.getLocationOnScreen(it) }[1]
        // Scrolls so that the handle sits at the top of the visible list.
        scroll.scrollBy(0, top(handle) - top(scroll))
        app.idle()
        // The list scrolls while the row is held at its bottom edge, up to the end of the queue.
        val time = SystemClock.uptimeMillis()
        // This point is 10 pixels above the scroll view's bottom edge, so it is still inside the
        // list.
        val bottom = top(scroll) + scroll.height - 10f
        // Every event reuses the same down time and x = 10, and only the action and y change.
        fun touch(action: Int, y: Float) = handle.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 10f, y, 0))
        touch(MotionEvent.ACTION_DOWN, top(handle) + 10f)
        touch(MotionEvent.ACTION_MOVE, bottom)
        app.idle()
        touch(MotionEvent.ACTION_UP, bottom)
        app.idle()
        // With two rows, dragging the first to the bottom reverses the order.
        assertEquals(queued.reversed(), app.run().queue.map { it.id })
    }

    @Test
    fun anAutomationChoiceCarriesIntoTheNextRun() {
        val app = started()
        app.click(R.id.hud_plan)
        app.click(R.id.tactical_more)
        app.click(R.id.auto_early)
        app.idle()
        assertTrue(app.run().automation.earlyEnabled)
        app.click(R.id.hud_menu)
        app.click(R.id.menu_end)
        app.click(R.id.confirm_end)
        app.idle()
        // Play again starts a new run, and the early-call choice must still be set in it.
        app.click(R.id.result_play_again)
        app.idle()
        assertTrue(app.run().automation.earlyEnabled)
    }

    @Test
    fun anExpeditionStageEndsInCampAndTheNextStageTakesTheCarriedTowers() {
        val config = RunConfig(mode = Mode.EXPEDITION, seed = 5)
        val fresh = GameEngine.create(config, ProfileState()).world
        // Two full-health watch towers are built, with ids 1 and 2 and a salvage basis of 80.
        val towers = listOf(Cell(3, 2), Cell(5, 6)).mapIndexed { i, cell -> TowerState(i + 1L, cell, "watch", hp = 180, maxHp = 180, salvageBasis = 80) }
        // Wave 12 is launched with no spawns, and only 11 waves are completed. nextId is 10, so
        // new ids cannot collide with the towers.
        val world = fresh.copy(
            phase = Phase.ACTIVE, towers = towers, nextId = 10, lastLaunchedWave = 12, completedWaves = 11,
            waves = listOf(WaveRuntime(WavePlan(12, 0, emptyList(), ""), 0, destroyed = 0)),
            nextPlan = DefenseWaves.plan(config, 13, Maps.pine, 0),
            hero = HeroState(everDeployed = true, deployed = true, cell = Cell(6, 8), hp = 380),
        )
        val app = continued(world)
        // On resume, the run is expected to be at STAGE_COMPLETE, so camp_next is available.
        assertEquals(Phase.STAGE_COMPLETE, app.run().phase)
        app.click(R.id.camp_next)
        app.idle()
        val stage = app.run()
        assertEquals(1, stage.stage)
        assertEquals("basalt", stage.mapId)
        // Carried towers reach the next stage without a cell, so they must be placed again.
        assertTrue(stage.towers.all { it.cell == null })
        app.click(R.id.hud_hero)
        // The carried tower is picked from the hero panel, and the next tap places it.
        app.clickText("Watchpost 1")
        val cell = app.freeCell()
        app.tap(cell)
        app.idle()
        assertEquals(1, app.run().towers.count { it.cell == cell })
        // Nothing remains at the tower's old cell (3,2), so the placement did not reuse old
        // positions.
        assertNull(app.run().towers.firstOrNull { it.cell == Cell(3, 2) })
    }

    @Test
    fun aTowerTakesABranchAndThenLearnsASkillFromBranchesAndSkills() {
        val cell = Cell(5, 1)
        // Tier 2 with 50 combat XP and 1,000 credits gives the tower what it needs to take a
        // branch and then a skill.
        val tower = TowerState(1, cell, "watch", tier = 2, hp = 180, maxHp = 180, salvageBasis = 80, combatXp = 50)
        val app = continued(GameEngine.create(RunConfig(seed = 3), ProfileState()).world.copy(towers = listOf(tower), nextId = 2, credits = 1_000))
        app.tap(cell)
        app.click(R.id.action_branch)
        app.clickTag("branch-node:marksman")
        app.clickText("Choose Marksman")
        assertEquals("marksman", app.run().towers.single().branch)
        app.clickTag("skill-node:watch_calibration")
        app.clickText("Learn Calibration")
        assertEquals(listOf("watch_calibration"), app.run().towers.single().skills)
    }

    @Test
    fun aTowersTargetingIsChangedAndSaved() {
        val app = started()
        app.tap(app.placeWatch())
        app.clickText("Targeting ·")
        // The fallback rule is set to STRONGEST, SIEGE is added as a priority, and then the policy
        // is saved.
        app.clickTag("strategy-fallback:STRONGEST")
        app.clickTag("strategy-add:SIEGE")
        app.clickTag("strategy-save")
        val saved = TargetPolicy(Targeting.STRONGEST, listOf(TargetPriority.SIEGE))
        val t = app.run().towers.single()
        assertEquals(saved, TargetPolicy(t.targeting, t.targetPriorities))
        // The same policy must be stored on the tower and kept as the saved default for later
        // towers.
        assertEquals(saved, app.saved().settings.targetingDefaults)
    }

    @Test
    fun aWonRunsResultListsItsAwards() {
        val config = RunConfig(seed = 4)
        // Wave 24 is launched with no spawns, and 23 waves are completed, which sets up the final
        // wave for the win.
        val app = continued(GameEngine.create(config, ProfileState()).world.copy(
            phase = Phase.ACTIVE, lastLaunchedWave = 24, completedWaves = 23,
            waves = listOf(WaveRuntime(WavePlan(24, 0, emptyList(), ""), 0, destroyed = 0)), nextPlan = DefenseWaves.plan(config, 25, Maps.pine),
        ))
        // single() checks that the won run was recorded exactly once in the saved profile.
        assertEquals(Phase.VICTORY, app.saved().profile.results.single().outcome)
        assertTrue(app.text("Awards earned").isShown)
    }

    @Test
    fun theForecastEditsWaveTiming() {
        val app = started()
        app.click(R.id.hud_forecast)
        assertTrue(app.text("Wave 1").isShown)
        app.clickText("Hold big waves")
        app.clickText("50%")
        val automation = app.run().automation
        assertTrue(automation.holdBigWaves)
        assertEquals(50, automation.earlyDestroyedPercent)
    }

    @Test
    fun theMenuGoesHomeAndHomeResumesTheSavedRun() {
        val app = started()
        val run = app.run().runId
        app.click(R.id.hud_menu)
        app.click(R.id.menu_home)
        // A saved active run changes the primary home button to its continue label.
        assertEquals("Continue defense", (app.view(R.id.home_primary) as TextView).text.toString())
        app.click(R.id.home_primary)
        assertTrue(app.view(R.id.hud_credits).isShown)
        assertEquals(run, app.run().runId)
    }
}
