/*
 * Shows bmp in the view; for null it only sets a light gray background and leaves any earlier
 * image in place.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView

internal fun applyIcon(into: ImageView, bmp: Bitmap?) {
    if (bmp != null) {
        into.setImageBitmap(bmp)
    } else {
        into.setBackgroundColor(Color.LTGRAY)
    }
}
