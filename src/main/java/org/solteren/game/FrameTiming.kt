/*
 * Turns nanosecond frame timestamps into a capped frame delta and a FixedClock count, discarding
 * time across stops, first frames and speed changes.
 */
package org.solteren.game

import org.solteren.sim.FixedClock

internal class FrameTiming {
    private var previous:Long? = null
    private val clock=FixedClock()
    private var wasStopped=true
    private var speed=2
    var deltaSeconds = 0f
        private set
    val overloaded:Boolean get()=clock.overloaded

    fun reset(){previous=null;wasStopped=true;deltaSeconds=0f;clock.reset()}

    fun advance(now:Long, stopped:Boolean, halfUnits:Int):Int{
        // Elapsed is zero on the first frame, while stopped and just after resuming, so paused
        // time never counts.
        val elapsed=if(stopped||wasStopped||previous==null)0L else (now-previous!!).coerceAtLeast(0L)
        // Resetting on a speed change keeps leftover time from carrying across speeds.
        if(stopped||wasStopped||speed!=halfUnits)clock.reset()
        previous=now
        wasStopped=stopped
        speed=halfUnits
        // Frame delta is capped at 250 ms.
        deltaSeconds=(elapsed.coerceAtMost(250_000_000L))/1_000_000_000f
        // A stopped frame returns 0 without advancing the clock.
        return if(stopped)0 else clock.advance(elapsed,halfUnits)
    }
}
