/*
 * Builds the game's pieces in onCreate and ties them to the activity lifecycle: a bridge over save
 * storage, the libGDX battlefield view, a render pump and the native screens wrapped around that
 * view. Resume and pause move the pump between foreground and background, and destroy closes the
 * pump before disposing the UI.
 */
package org.solteren.game

import android.os.Bundle
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration

/** The launcher: hosts the battlefield in libGDX's view and the native screens around it. */
class MainActivity : AndroidApplication() {
    private lateinit var bridge: GameBridge
    private lateinit var pump: RenderPump
    private lateinit var ui: NativeUi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe call skips the render request while Gdx.graphics is still null.
        bridge = GameBridge(AndroidSaveStorage(this), wakeRender = { Gdx.graphics?.requestRendering() })
        val surface = initializeForView(BattlefieldGame(bridge, resources.displayMetrics.density), AndroidApplicationConfiguration())
        surface.id = R.id.battle_surface
        pump = RenderPump { Gdx.graphics?.requestRendering() }
        ui = NativeUi(this, UiWidgets(this), bridge, surface, pump)
        setContentView(ui.root)
    }

    override fun onResume() {
        // Only a resume lifts the lifecycle stop that pausing put in place.
        bridge.lifecycleStopped.set(false)
        super.onResume()
        // The field is invalidated only after the pump is back in the foreground, so the next
        // frame redraws it.
        pump.foreground(true)
        bridge.invalidateField()
    }

    override fun onPause() {
        pump.foreground(false)
        super.onPause()
    }

    override fun onDestroy() {
        pump.close()
        ui.dispose()
        super.onDestroy()
    }
}
