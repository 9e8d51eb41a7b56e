/*
 * Shows bmp on the given grip view, replacing its current image.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap
import android.widget.ImageView

internal fun applyFooterGripBitmap(grip: ImageView, bmp: Bitmap) {
    grip.setImageBitmap(bmp)
}
