package net.telvetra.client.ui

import android.content.Context
import android.view.MotionEvent
import android.widget.ScrollView

/**
 * ScrollView for HUD item grids. In the Episode-5 gesture mode it takes every touch from its
 * children and shows each event first to the overlay touch handler; once the handler consumes
 * an event (an item drag started), the scroll gesture is cancelled and the rest of the gesture
 * goes to the handler only. Outside that mode, touches pass through to the views below when
 * there is nothing to scroll.
 */
class TouchPassScrollView(context: Context) : ScrollView(context) {

    private var ep5GestureMode = false
    private var overlayTouchHandler: ((MotionEvent) -> Boolean)? = null
    private var handlerOwnsGesture = false

    /** Turns the Episode-5 gesture mode on or off. */
    fun setEp5GestureMode(enabled: Boolean) {
        ep5GestureMode = enabled
    }

    /** Sets the handler that sees each touch first; it returns true to take the gesture over. */
    fun setOverlayTouchHandler(handler: (MotionEvent) -> Boolean) {
        overlayTouchHandler = handler
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val handler = overlayTouchHandler
        if (!ep5GestureMode || handler == null) return super.dispatchTouchEvent(ev)
        val action = ev.actionMasked
        if (action == MotionEvent.ACTION_DOWN) handlerOwnsGesture = false
        val consumed = handler(ev)
        val end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
        if (handlerOwnsGesture) {
            if (end) handlerOwnsGesture = false
            return true
        }
        if (consumed) {
            // The scroll gesture is cancelled once so the list stops following the finger.
            val cancel = MotionEvent.obtain(ev).apply { setAction(MotionEvent.ACTION_CANCEL) }
            super.dispatchTouchEvent(cancel)
            cancel.recycle()
            handlerOwnsGesture = !end
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        if (ep5GestureMode) true else super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!ep5GestureMode && ev.actionMasked == MotionEvent.ACTION_DOWN &&
            !canScrollVertically(1) && !canScrollVertically(-1)
        ) {
            return false
        }
        return super.onTouchEvent(ev)
    }
}
