/*
 * Loads a cut-in image off the main thread and, if the request is still current, shows it in the
 * overlay's cut-in view with a capped height and a gravity chosen by place.
 */
package net.telvetra.client.ui

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NpcDialogOverlay.applyCutinBitmap(gen: Int, place: Int, path: String) {
    // loadKeyed(path, true) is tried only when loadCi returns null.
    val b = withContext(Dispatchers.IO) {
        textures.loadCi(path) ?: textures.loadKeyed(path, true)
    }
    // A result whose gen no longer matches cutinJobGen is dropped without touching any view.
    if (gen != cutinJobGen) return
    if (b == null) {
        clearCutin()
        return
    }
    visibility = View.VISIBLE
    cutinView.setImageBitmap(b)
    cutinView.visibility = View.VISIBLE
    val lp = cutinView.layoutParams as FrameLayout.LayoutParams
    lp.width = FrameLayout.LayoutParams.WRAP_CONTENT
    // The height is the smaller of css(220) and the bitmap's own height.
    lp.height = css(220).coerceAtMost(b.height)
    // Place 3, or any value other than 0, 1, 2 and 4, falls back to bottom-start, the same as 0.
    lp.gravity = when (place) {
        0 -> Gravity.START or Gravity.BOTTOM
        1 -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        2 -> Gravity.END or Gravity.BOTTOM
        4 -> Gravity.CENTER
        else -> Gravity.START or Gravity.BOTTOM
    }
    lp.setMargins(0, 0, 0, 0)
    cutinView.layoutParams = lp
}
