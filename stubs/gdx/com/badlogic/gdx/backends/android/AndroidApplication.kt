// Stand-in for libGDX's Android backend (the real one needs a GL device and Android natives).
// AndroidApplication hosts an ApplicationListener in a plain View: it sets Gdx.app/graphics/input/
// files/gl, creates the listener on the view's first non-empty layout, resizes it on size changes,
// renders it on the main thread when rendering is requested, forwards touches to
// Gdx.input.inputProcessor and passes the activity's pause/resume/destroy on to the listener.
package com.badlogic.gdx.backends.android

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.badlogic.gdx.Application
import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.ApplicationLogger
import com.badlogic.gdx.Files
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Graphics
import com.badlogic.gdx.Input
import com.badlogic.gdx.LifecycleListener
import com.badlogic.gdx.backends.headless.HeadlessFiles
import com.badlogic.gdx.utils.GdxNativesLoader

open class AndroidApplication : Activity(), Application {
    private var listener: ApplicationListener? = null
    private lateinit var graphics: StandInGraphics
    private lateinit var input: StandInInput
    private lateinit var files: Files
    private val runnables = ArrayList<Runnable>()
    private val lifecycleListeners = ArrayList<LifecycleListener>()
    private var created = false
    private var paused = false
    /** Whether the listener got pause() and is owed resume(). */
    private var listenerPaused = false
    private var destroyed = false
    private var sizeW = 0
    private var sizeH = 0
    private var logLevel = Application.LOG_INFO
    private var logger: ApplicationLogger = object : ApplicationLogger {
        override fun log(tag: String, message: String) { Log.i(tag, message) }
        override fun log(tag: String, message: String, exception: Throwable) { Log.i(tag, message, exception) }
        override fun error(tag: String, message: String) { Log.e(tag, message) }
        override fun error(tag: String, message: String, exception: Throwable) { Log.e(tag, message, exception) }
        override fun debug(tag: String, message: String) { Log.d(tag, message) }
        override fun debug(tag: String, message: String, exception: Throwable) { Log.d(tag, message, exception) }
    }

    /** Creates the game's view; the listener is created on first layout, resized on every layout change,
        rendered when rendering is requested, and receives touches through Gdx.input.inputProcessor. */
    fun initializeForView(listener: ApplicationListener, config: AndroidApplicationConfiguration): View {
        // The config is ignored here, whereas libGDX reads settings from it, such as colour bits
        // and whether to use GL ES 3.
        GdxNativesLoader.load()
        this.listener = listener
        val view = GameView(this)
        graphics = StandInGraphics(view, resources.displayMetrics, ::drawFrame)
        input = StandInInput()
        // Files come from HeadlessFiles, not libGDX's AndroidFiles, so internal paths are not read
        // from the APK's assets.
        files = HeadlessFiles()
        Gdx.app = this
        Gdx.graphics = graphics
        Gdx.input = input
        Gdx.files = files
        Gdx.gl = graphics.getGL20()
        Gdx.gl20 = graphics.getGL20()
        // GL ES 3 is never offered here, while libGDX sets Gdx.gl30 when the configuration asks
        // for it and the device supports it.
        Gdx.gl30 = null; Gdx.gl31 = null; Gdx.gl32 = null
        return view
    }

    private inner class GameView(context: Context) : View(context) {
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)
            if (width == 0 || height == 0 || destroyed) return
            if (!created) { listener?.create(); created = true }
            if (width == sizeW && height == sizeH) return
            sizeW = width; sizeH = height
            listener?.resize(width, height)
            graphics.requestRendering()
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            input.onTouch(event)
            graphics.requestRendering()
            return true
        }
    }

    /** Runs one frame on the main thread; returns false when no frame could be drawn. */
    private fun drawFrame(): Boolean {
        // Frames run on the UI thread here, whereas libGDX calls create, resize and render on the
        // GLSurfaceView's rendering thread.
        if (!created || paused || destroyed) return false
        val due = synchronized(runnables) { runnables.toList().also { runnables.clear() } }
        graphics.beginFrame()
        due.forEach { it.run() }
        listener?.render()
        return true
    }

    override fun onPause() {
        if (created && !destroyed && !listenerPaused) {
            synchronized(lifecycleListeners) { lifecycleListeners.toList() }.forEach { it.pause() }
            listener?.pause()
            listenerPaused = true
        }
        paused = true
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        paused = false
        if (listenerPaused) {
            listenerPaused = false
            synchronized(lifecycleListeners) { lifecycleListeners.toList() }.forEach { it.resume() }
            listener?.resume()
            graphics.restartTiming()
        }
        if (created) graphics.requestRendering()
    }

    override fun onDestroy() {
        if (created && !destroyed) {
            synchronized(lifecycleListeners) { lifecycleListeners.toList() }.forEach { it.dispose() }
            listener?.dispose()
        }
        destroyed = true
        if (::graphics.isInitialized) graphics.cancelFrames()
        super.onDestroy()
    }

    override fun getApplicationListener(): ApplicationListener? = listener
    override fun getGraphics(): Graphics = graphics
    override fun getInput(): Input = input
    override fun getFiles(): Files = files
    override fun getType(): Application.ApplicationType = Application.ApplicationType.Android
    override fun getVersion(): Int = Build.VERSION.SDK_INT
    override fun getJavaHeap(): Long = Runtime.getRuntime().let { it.totalMemory() - it.freeMemory() }
    override fun getNativeHeap(): Long = Debug.getNativeHeapAllocatedSize()

    /** Runs the runnable on the main thread at the start of the next frame, like the real backend. */
    override fun postRunnable(runnable: Runnable) {
        synchronized(runnables) { runnables.add(runnable) }
        graphics.requestRendering()
    }

    override fun exit() { Handler(Looper.getMainLooper()).post { finish() } }
    override fun addLifecycleListener(listener: LifecycleListener) { synchronized(lifecycleListeners) { lifecycleListeners.add(listener) } }
    override fun removeLifecycleListener(listener: LifecycleListener) { synchronized(lifecycleListeners) { lifecycleListeners.remove(listener) } }

    override fun log(tag: String, message: String) { if (logLevel >= Application.LOG_INFO) logger.log(tag, message) }
    override fun log(tag: String, message: String, exception: Throwable) { if (logLevel >= Application.LOG_INFO) logger.log(tag, message, exception) }
    override fun error(tag: String, message: String) { if (logLevel >= Application.LOG_ERROR) logger.error(tag, message) }
    override fun error(tag: String, message: String, exception: Throwable) { if (logLevel >= Application.LOG_ERROR) logger.error(tag, message, exception) }
    override fun debug(tag: String, message: String) { if (logLevel >= Application.LOG_DEBUG) logger.debug(tag, message) }
    override fun debug(tag: String, message: String, exception: Throwable) { if (logLevel >= Application.LOG_DEBUG) logger.debug(tag, message, exception) }
    override fun setLogLevel(logLevel: Int) { this.logLevel = logLevel }
    override fun getLogLevel(): Int = logLevel
    override fun setApplicationLogger(applicationLogger: ApplicationLogger) { logger = applicationLogger }
    override fun getApplicationLogger(): ApplicationLogger = logger

    // Audio, networking, preferences and the clipboard are not part of this stand-in.
    override fun getAudio(): com.badlogic.gdx.Audio = unsupported("audio")
    /**
     * These four getters throw, whereas libGDX's Android backend returns working audio,
     * networking, preferences and clipboard objects.
     */
    override fun getNet(): com.badlogic.gdx.Net = unsupported("networking")
    override fun getPreferences(name: String): com.badlogic.gdx.Preferences = unsupported("preferences")
    override fun getClipboard(): com.badlogic.gdx.utils.Clipboard = unsupported("clipboard")
    private fun unsupported(what: String): Nothing =
        throw UnsupportedOperationException("The stand-in libGDX Android backend has no $what")
}
