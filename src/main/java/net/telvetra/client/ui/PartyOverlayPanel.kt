package net.telvetra.client.ui

import android.content.Context
import android.view.MotionEvent
import android.widget.LinearLayout

/** Requests focus on touch down before dispatching the event. */
class PartyOverlayPanel(context: Context) : LinearLayout(context) {

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the first touch of a gesture takes focus; every event is still dispatched.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) requestFocus()
        return super.dispatchTouchEvent(ev)
    }
}
