/*
 * On each touch-down, makes the panel fully opaque and takes focus unless GuildOverlay reports an
 * edit-text hit, then dispatches normally.
 */
package net.telvetra.client.ui

import android.content.Context
import android.view.MotionEvent
import android.widget.LinearLayout

internal class GuildOverlayPanel(
  context: Context,
  private val overlay: GuildOverlay,
) : LinearLayout(context) {
  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
      alpha = 1f
      if (!overlay.touchOnEditText(this, ev)) requestFocus()
    }
    return super.dispatchTouchEvent(ev)
  }
}
