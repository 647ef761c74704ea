/*
 * Drives the running app through Robolectric to check three battle actions: placing a watch tower,
 * upgrading and then salvaging a selected tower, and a wave call refused with a shown reason. Each
 * step is a button click or a tap, and the run state is read back through app.run() after the UI
 * has idled.
 */
package org.solteren.game

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.solteren.sim.Mode

@RunWith(RobolectricTestRunner::class)
class BattleTest {
    private fun started(): AppDriver = AppDriver().apply { idle(); click(R.id.home_primary); idle() }

    @Test
    fun tappingGroundPlacesAWatchTower() {
        val app = started()
        // The credits are read before placing, so the price can be checked as a difference rather
        // than as an absolute balance.
        val before = app.run().credits
        val ground = app.placeWatch()
        val w = app.run()
        // The watch tower's price is 80, so a balance of 300 would drop to 220.
        assertEquals(before - 80, w.credits)
        assertEquals(ground, w.towers.single().cell)
    }

    @Test
    fun aSelectedTowerIsUpgradedAndSalvagedForItsRefund() {
        val app = started()
        val ground = app.placeWatch()
        // Tapping the built tower selects it, so the action buttons that follow apply to it.
        app.tap(ground)
        app.click(R.id.action_upgrade)
        app.idle()
        assertEquals(2, app.run().towers.single().tier)
        val credits = app.run().credits
        // The checks below hold only after both salvage clicks.
        app.clickText("More")
        app.click(R.id.action_salvage)
        app.click(R.id.action_salvage)
        app.idle()
        val w = app.run()
        assertTrue(w.towers.isEmpty())
        assertTrue(w.credits > credits)
        // A null result means the freed cell accepts a new placement again.
        assertNull(org.solteren.sim.RoutePlanner.validatePlacement(w, ground))
    }

    @Test
    fun aWaveCallThatCannotBeMadeIsRefusedWithItsReason() {
        // The test stays on the home screen instead of pressing the primary button, so that setup
        // can pick expedition mode.
        val app = AppDriver().apply { idle() }
        app.click(R.id.home_choose)
        app.click(R.id.setup_mode_expedition)
        app.idle()
        app.click(R.id.setup_start)
        app.idle()
        assertEquals(Mode.EXPEDITION, app.run().config.mode)
        app.click(R.id.hud_call)
        assertEquals("Place a live defense before starting", (app.tagged("game-feedback") as TextView).text.toString())
        // A value of 0 shows that no wave was launched by the refused call.
        assertEquals(0, app.run().lastLaunchedWave)
    }
}
