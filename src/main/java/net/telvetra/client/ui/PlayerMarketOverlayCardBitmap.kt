package net.telvetra.client.ui

import android.graphics.Bitmap
import android.widget.ImageView

/**
 * Sets [bmp] on [icon] when it was loaded.
 */
internal fun PlayerMarketOverlay.setCardBitmap(icon: ImageView, bmp: Bitmap?) {
    // A null bitmap leaves whatever image the icon already shows.
    if (bmp != null) icon.setImageBitmap(bmp)
}
