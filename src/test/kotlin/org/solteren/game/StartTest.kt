package org.solteren.game

import android.os.Looper
import android.view.View
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun playStartsARunAndTheFieldReplacesHome() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        val play = activity.findViewById<View>(R.id.home_primary)!!
        assertTrue(play.isShown)
        play.performClick()
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertTrue(activity.findViewById<View>(R.id.hud_credits)!!.isShown)
        assertFalse(play.isShown)
    }
}
