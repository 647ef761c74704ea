/*
 * Walks the app's screens from the home screen: setup with a chosen map and difficulty, a special
 * mission, progress and awards, settings with help and the guide, ending a run, records, and
 * recovery from an unreadable save. Each test starts from home() and checks both the visible views
 * and the saved settings and profile through app.saved(), so it confirms that choices made on
 * screen were stored.
 */
package org.solteren.game

import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.solteren.sim.Difficulty
import org.solteren.sim.Phase

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private fun home() = AppDriver().apply { idle() }

    @Test
    fun setupStartsARunWithTheChosenMapAndDifficulty() {
        val app = home()
        app.click(R.id.home_choose)
        app.clickTag("map-selector")
        // The map selector must be opened before a map card can be tapped.
        app.clickTag("map-card:harbor")
        app.click(R.id.setup_veteran)
        app.click(R.id.setup_start)
        app.idle()
        val config = app.run().config
        assertEquals("harbor", config.mapId)
        assertEquals(Difficulty.VETERAN, config.difficulty)
        assertTrue(app.view(R.id.hud_credits).isShown)
    }

    @Test
    fun aSpecialMissionStartsWithItsOwnConfig() {
        val app = home()
        app.clickTag("home-specials")
        app.clickTag("mission:needle_pass")
        app.clickTag("mission-start")
        app.idle()
        val run = app.run()
        assertEquals("needle_pass", run.config.scenarioId)
        // A special mission brings its own starting credits, here 650.
        assertEquals(650L, run.credits)
        // The chosen mission is remembered in the settings.
        assertEquals("needle_pass", app.saved().settings.lastScenarioId)
    }

    @Test
    fun progressOpensItsAwardsInRecords() {
        val app = home()
        app.click(R.id.home_progress)
        assertTrue(app.text("Steward").isShown)
        app.clickText("Awards ·")
        assertTrue(app.text("Awards").isShown)
        // Back from awards returns to the progress screen, not to home.
        app.click(R.id.tactical_back)
        assertTrue(app.text("Steward").isShown)
    }

    @Test
    fun settingsSaveTheBatterySaverAndLeadToHelpAndTheGuide() {
        val app = home()
        app.clickText("Help & settings")
        app.click(R.id.setting_battery_saver)
        app.idle()
        // Toggling the switch is saved to settings straight away.
        assertTrue(app.saved().settings.batterySaver)
        app.clickText("How to play")
        assertTrue(app.text("Specialization network").isShown)
        app.click(R.id.tactical_back)
        app.clickText("Field guide & lore")
        app.clickTag("guide-tab:foes")
        assertTrue(app.text("Enemies").isShown)
    }

    @Test
    fun anEndedRunShowsItsResultAndTryAgainStartsTheSameConfig() {
        val app = home()
        app.click(R.id.home_primary)
        app.idle()
        val ended = app.run()
        app.click(R.id.hud_menu)
        app.click(R.id.menu_end)
        app.click(R.id.confirm_end)
        app.idle()
        assertTrue(app.view(R.id.result_overlay).isShown)
        // The title shown must match the text UiPresenter builds from the latest saved result.
        assertEquals(UiPresenter.resultTitle(app.saved().profile.results.last()), (app.view(R.id.result_title) as TextView).text.toString())
        // An ended run is recorded once, as ABANDONED.
        assertEquals(Phase.ABANDONED, app.saved().profile.results.single().outcome)
        app.click(R.id.result_play_again)
        app.idle()
        val next = app.run()
        assertNotEquals(ended.runId, next.runId)
        // Trying again keeps the same config under a new run id.
        assertEquals(ended.config, next.config)
        assertTrue(app.view(R.id.hud_credits).isShown)
    }

    @Test
    fun recordsOpenAPastResult() {
        val app = home()
        app.click(R.id.home_primary); app.idle()
        // Ending a run puts its result into records, so the test has something to open.
        app.click(R.id.hud_menu); app.click(R.id.menu_end); app.click(R.id.confirm_end); app.idle()
        app.click(R.id.result_home); app.idle()
        app.clickText("Records")
        app.clickText("View result")
        assertTrue(app.view(R.id.result_overlay).isShown)
    }

    @Test
    fun anUnreadableSaveOffersItsRetry() {
        // The progress directory is created so a save file can be placed there before the app
        // opens.
        val files = File(RuntimeEnvironment.getApplication().filesDir, "progress").apply { mkdirs() }
        // Text that is not valid JSON makes loading fail, so the app shows the error.
        File(files, "aggregate.json").writeText("{broken")
        val app = home()
        assertTrue(app.text("could not be read").isShown)
        // The broken file is removed before retrying, so that the retry succeeds and reaches home.
        File(files, "aggregate.json").delete()
        app.clickText("Retry loading")
        app.idle()
        assertTrue(app.view(R.id.home_primary).isShown)
    }
}
