package net.telvetra.client.ui

import android.graphics.Bitmap

/**
 * applyReloadedSkinArt wraps this as a BitmapDrawable for overlay.ep5SlotBg.
 */
private suspend fun reloadSkinSlotBitmap(overlay: InventoryOverlay): Bitmap? =
    overlay.textures.reloadSkinUi("basic_interface/itemwin_mid.bmp")
