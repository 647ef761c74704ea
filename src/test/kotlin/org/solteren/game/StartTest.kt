/*
 * Checks that Play replaces the home screen with a run in preparation, and that a run saved by one
 * activity is continued by the next activity.
 */
package org.solteren.game

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.solteren.sim.Phase

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun playStartsARunAndTheFieldReplacesHome() {
        val app = AppDriver().apply { idle() }
        val play = app.view(R.id.home_primary)
        assertTrue(play.isShown)
        app.click(R.id.home_primary)
        app.idle()
        assertTrue(app.view(R.id.hud_credits).isShown)
        // The home button is hidden once the field is shown.
        assertFalse(play.isShown)
        assertEquals(Phase.PREPARATION, app.run().phase)
    }

    @Test
    fun progressSavedByOneActivityIsReadByTheNext() {
        val first = AppDriver().apply { idle() }
        first.click(R.id.home_primary)
        first.idle()
        val run = first.run().runId
        // The first activity is shut down fully before the second one reads the saved progress.
        first.controller.pause().stop().destroy()
        val second = AppDriver().apply { idle() }
        val primary = second.view(R.id.home_primary) as TextView
        assertEquals("Continue defense", primary.text.toString())
        second.click(R.id.home_primary)
        second.idle()
        assertEquals(run, second.run().runId)
        assertTrue(second.view(R.id.hud_credits).isShown)
    }
}
