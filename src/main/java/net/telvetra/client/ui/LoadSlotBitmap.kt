package net.telvetra.client.ui

import android.graphics.Bitmap

/**
 * May return null, so callers must handle a missing slot bitmap.
 */
private fun StorageOverlay.loadSlotBitmap(): Bitmap? {
        return textures.load("basic_interface/itemwin_mid.bmp")
    }
