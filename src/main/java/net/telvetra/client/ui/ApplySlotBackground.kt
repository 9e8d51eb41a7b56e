package net.telvetra.client.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View

/**
 * Rebuilds only while shown; when hidden, the new drawable is just stored.
 */
private fun StorageOverlay.applySlotBackground(bmp: Bitmap) {
    ep5SlotBg = BitmapDrawable(resources, bmp)
    if (visibility == View.VISIBLE) rebuild()
}
