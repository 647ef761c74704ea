// Stand-in host that starts the app where no Android device exists: Robolectric plays the device.
// It builds MainActivity with Robolectric's activity controller under native graphics, lets the
// main looper run for some seconds of real time (-Dstart.seconds, default 5) and writes a PNG of
// the screen to target/start.png. Run it with: mvn -B test -Dtest=StartApp
package org.solteren.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.solteren.game.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.nanoTime() + (System.getProperty("start.seconds") ?: "5").toLong() * 1_000_000_000L
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33))
            Thread.sleep(33)
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/start.png (${screen.width}x${screen.height})")
    }
}
