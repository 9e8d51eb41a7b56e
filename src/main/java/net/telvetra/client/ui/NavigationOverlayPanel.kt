package net.telvetra.client.ui

import android.content.Context
import android.view.MotionEvent
import android.widget.LinearLayout

internal class NavigationOverlayPanel(
    context: Context,
    private val overlay: NavigationOverlay,
) : LinearLayout(context) {

    /**
     * On touch down anywhere on the panel: un-dim, raise the overlay to the front,
     * and take focus unless the touch is on the search box.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Later events in the same gesture skip this.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            alpha = 1f
            overlay.raiseToFront()
            // Touches on the search box leave focus to the search box instead of pulling it to the
            // panel.
            if (!touchOnSearch(ev)) requestFocus()
        }
        return super.dispatchTouchEvent(ev)
    }

    /** Whether a (raw-screen) touch lands on the search box, bounds in screen coords. */
    private fun touchOnSearch(ev: MotionEvent): Boolean {
        val loc = IntArray(2)
        overlay.searchInput.getLocationOnScreen(loc)
        // Raw coordinates match the screen-space bounds from getLocationOnScreen, which
        // panel-local x and y would not.
        val x = ev.rawX
        val y = ev.rawY
        return x >= loc[0] && x < loc[0] + overlay.searchInput.width &&
            y >= loc[1] && y < loc[1] + overlay.searchInput.height
    }
}
