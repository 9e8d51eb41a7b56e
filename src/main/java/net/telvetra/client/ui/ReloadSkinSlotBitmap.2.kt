package net.telvetra.client.ui

import android.graphics.Bitmap

/** Re-reads the storage slot bitmap for the current skin. */
private fun StorageOverlay.reloadSkinSlotBitmap(): Bitmap? =
    textures.reloadSkinUi("basic_interface/itemwin_mid.bmp")
