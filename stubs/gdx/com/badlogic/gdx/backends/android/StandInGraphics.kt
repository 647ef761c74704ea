// Stand-in for libGDX's Android backend (the real one needs a GL device and Android natives):
// Gdx.graphics for the hosted view. It reports the view's size and the display's density, measures
// frame time with System.nanoTime, runs requested frames on the main looper (coalescing duplicate
// requests; continuous rendering reschedules every ~16 ms) and hands out a GL20 that draws nothing.
package com.badlogic.gdx.backends.android

import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import com.badlogic.gdx.Graphics
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics
import com.badlogic.gdx.graphics.GL20
import java.lang.reflect.Proxy
import java.nio.IntBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class StandInGraphics(
    private val view: View,
    private val metrics: DisplayMetrics,
    private val drawFrame: () -> Boolean,
) : MockGraphics() {
    private val gl = noOpGl20()
    private val handler = Handler(Looper.getMainLooper())
    private val pending = AtomicBoolean(false)
    @Volatile private var continuous = true
    private var frame = -1L
    private var delta = 0f
    private var lastFrameNanos = 0L
    private val frameTask = Runnable {
        pending.set(false)
        // Continuous rendering is a fixed 16 ms timer here; the real backend draws as often as its
        // GL thread allows.
        if (drawFrame() && continuous) schedule(16)
    }

    override fun getGL20(): GL20 = gl
    override fun getType(): Graphics.GraphicsType = Graphics.GraphicsType.AndroidGL
    override fun getWidth(): Int = view.width
    override fun getHeight(): Int = view.height
    override fun getBackBufferWidth(): Int = view.width
    override fun getBackBufferHeight(): Int = view.height
    override fun getDeltaTime(): Float = delta
    override fun getFrameId(): Long = frame
    override fun getDensity(): Float = metrics.density
    override fun getPpiX(): Float = metrics.xdpi
    override fun getPpiY(): Float = metrics.ydpi
    override fun getPpcX(): Float = metrics.xdpi / 2.54f
    override fun getPpcY(): Float = metrics.ydpi / 2.54f
    override fun isContinuousRendering(): Boolean = continuous
    override fun setContinuousRendering(isContinuous: Boolean) {
        continuous = isContinuous
        if (isContinuous) requestRendering()
    }

    /** Thread-safe; posts one frame to the main looper unless one is already waiting. */
    override fun requestRendering() = schedule(0)

    private fun schedule(delayMillis: Long) {
        if (pending.compareAndSet(false, true)) handler.postDelayed(frameTask, delayMillis)
    }

    fun cancelFrames() { handler.removeCallbacks(frameTask); pending.set(false) }

    /** Called before each render: delta is the real time since the previous frame (0 after (re)start). */
    fun beginFrame() {
        val now = System.nanoTime()
        delta = if (lastFrameNanos == 0L) 0f else (now - lastFrameNanos) / 1_000_000_000f
        lastFrameNanos = now
        frame++
    }

    /** The first frame after a resume gets a zero delta, as in the real backend. */
    fun restartTiming() { lastFrameNanos = 0L }
}

/**
 * A GL20 that draws nothing: glGen and glCreate calls hand out non-zero handles, shader compile and
 * program link status read 1, other queries read 0, and everything else returns 0, false or "".
 */
private fun noOpGl20(): GL20 {
    val handles = AtomicInteger()
    return Proxy.newProxyInstance(GL20::class.java.classLoader, arrayOf(GL20::class.java)) { proxy, method, args ->
        val name = method.name
        when {
            method.declaringClass == Any::class.java -> when (name) {
                "equals" -> proxy === args[0]
                "hashCode" -> System.identityHashCode(proxy)
                else -> "no-op GL20"
            }
            name.startsWith("glGen") && name != "glGenerateMipmap" || name.startsWith("glCreate") ->
                if (method.returnType == Int::class.javaPrimitiveType) handles.incrementAndGet()
                else {
                    val out = args[1] as IntBuffer
                    repeat(args[0] as Int) { out.put(out.position() + it, handles.incrementAndGet()) }
                    null
                }
            name == "glGetShaderiv" || name == "glGetProgramiv" -> {
                val pname = args[1] as Int
                val ok = pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS
                (args[2] as IntBuffer).put((args[2] as IntBuffer).position(), if (ok) 1 else 0)
                null
            }
            else -> when (method.returnType) {
                Int::class.javaPrimitiveType -> 0
                Boolean::class.javaPrimitiveType -> false
                String::class.java -> ""
                else -> null
            }
        }
    } as GL20
}
