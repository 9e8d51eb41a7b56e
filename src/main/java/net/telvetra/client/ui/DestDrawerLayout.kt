package net.telvetra.client.ui

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Root of the destination drawer: a touch-down anywhere inside it drops the search IME,
 * takes focus and raises the overlay to the front.
 */
internal class DestDrawerLayout(context: Context, private val overlay: NavigationOverlay) : FrameLayout(context) {
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the first touch of a gesture triggers this, not every move.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            overlay.suppressSearchIme()
            requestFocus()
            overlay.raiseToFront()
        }
        // The event always continues to the children; this never consumes it.
        return super.dispatchTouchEvent(ev)
    }
}
