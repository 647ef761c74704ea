/*
 * Keeps a self-reposting Runnable on the main looper that calls requestFrame every 33 ms, or every
 * 50 ms with battery saver on. It runs only while animation is desired and the view is visible.
 * The setters write atomic flags and then post the real start or stop to the handler, so running,
 * closed and pulse scheduling change only on the main looper.
 */
package org.solteren.game

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Posts periodic frame requests on the main looper while animation is wanted
 * and the view is visible. Closing stops all further requests.
 */
internal class RenderPump(private val requestFrame: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private val desired = AtomicBoolean(false)
    private val visible = AtomicBoolean(true)
    private val batterySaver = AtomicBoolean(false)
    private var running = false
    private var closed = false
    private val pulse = object : Runnable {
        override fun run() {
            // The pulse checks the flags again on each tick, so it ends its own chain if they
            // changed after it was posted.
            if (!running || closed || !visible.get()) {
                running = false
                return
            }
            requestFrame()
            handler.postDelayed(this, interval())
        }
    }

    private fun interval(): Long = if (batterySaver.get()) 50 else 33

    fun animate(value: Boolean) {
        // Setting the same value again does nothing.
        if (desired.getAndSet(value) == value) return
        handler.post {
            if (closed) return@post
            running = desired.get() && visible.get()
            // Removing before posting keeps at most one pulse chain alive.
            handler.removeCallbacks(pulse)
            if (running) handler.post(pulse)
        }
    }

    fun batterySaver(value: Boolean) {
        if (batterySaver.getAndSet(value) == value) return
        handler.post {
            // Rescheduling a live pulse makes the new interval apply at once, instead of after the
            // pending delay.
            if (closed || !running) return@post
            handler.removeCallbacks(pulse)
            handler.postDelayed(pulse, interval())
        }
    }

    fun foreground(value: Boolean) {
        // Unlike the other setters, this one always posts, even when the value has not changed.
        visible.set(value)
        handler.post {
            if (closed) return@post
            running = desired.get() && visible.get()
            handler.removeCallbacks(pulse)
            if (running) handler.post(pulse)
        }
    }

    fun close() {
        // Clearing desired right away means a later pulse or animate(true) can no longer restart
        // frames before the posted close runs.
        desired.set(false)
        handler.post {
            closed = true
            running = false
            handler.removeCallbacks(pulse)
        }
    }
}
