/*
 * Root container that queues a control refresh on its owner after each touch gesture ends or is
 * cancelled, and after each key release.
 */
package org.solteren.game

import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout

internal class RootFrame(private val owner: NativeUi, activity: MainActivity) :
    FrameLayout(activity) {
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Dispatch runs first and its result is returned unchanged, so the refresh never changes
        // whether the event counts as handled.
        val handled = super.dispatchTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) owner.queueControlRefresh()
        return handled
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val handled = super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_UP) owner.queueControlRefresh()
        return handled
    }
}
