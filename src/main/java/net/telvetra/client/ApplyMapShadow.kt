/*
 * Hands a loaded shadow bitmap to the map view for drawing.
 */
package net.telvetra.client

import android.graphics.Bitmap
import net.telvetra.client.render.MapGlView

internal suspend fun MapGlView.applyMapShadow(shadow: Bitmap) {
    setShadowBitmap(shadow)
}
