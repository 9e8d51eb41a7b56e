package net.telvetra.client.ui

import android.graphics.Bitmap

/**
 * applyReloadedSkinArt uses this one bitmap for both the tab strip and the footer backgrounds.
 */
private suspend fun reloadSkinBarBitmap(overlay: InventoryOverlay): Bitmap? =
    overlay.textures.reloadSkinUi("basic_interface/btnbar_mid2.bmp")
