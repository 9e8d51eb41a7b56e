package net.telvetra.client.ui

import android.graphics.Bitmap

/**
 * The result may be null. applyReloadedSkinArt skips null bitmaps.
 */
private fun StorageOverlay.reloadBarBitmap(): Bitmap? =
    textures.reloadSkinUi("basic_interface/btnbar_mid2.bmp")
