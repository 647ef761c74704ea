// Stand-in for libGDX's Android backend (the real one needs a GL device and Android natives):
// Gdx.input for the hosted view. It keeps the input processor and turns the view's MotionEvents
// into touchDown/touchDragged/touchUp/touchCancelled calls (view pixels, Android pointer id, button 0).
package com.badlogic.gdx.backends.android

import android.view.MotionEvent
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.backends.headless.mock.input.MockInput

internal class StandInInput : MockInput() {
    @Volatile private var processor: InputProcessor? = null

    override fun getInputProcessor(): InputProcessor? = processor
    override fun setInputProcessor(processor: InputProcessor?) { this.processor = processor }

    fun onTouch(event: MotionEvent) {
        // Touches reach the processor at once; the real backend queues them until the next frame.
        val target = processor ?: return
        val index = event.actionIndex
        fun x(i: Int) = event.getX(i).toInt()
        fun y(i: Int) = event.getY(i).toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN ->
                target.touchDown(x(index), y(index), event.getPointerId(index), Input.Buttons.LEFT)
            MotionEvent.ACTION_MOVE -> for (i in 0 until event.pointerCount)
                target.touchDragged(x(i), y(i), event.getPointerId(i))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                target.touchUp(x(index), y(index), event.getPointerId(index), Input.Buttons.LEFT)
            MotionEvent.ACTION_CANCEL -> for (i in 0 until event.pointerCount)
                target.touchCancelled(x(i), y(i), event.getPointerId(i), Input.Buttons.LEFT)
        }
    }
}
