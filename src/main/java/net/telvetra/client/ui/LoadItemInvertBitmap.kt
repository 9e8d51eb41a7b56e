package net.telvetra.client.ui

import android.graphics.Bitmap

/**
 * Loads `item_invert.bmp`, used to highlight equipment slots.
 */
internal suspend fun EquipmentOverlay.loadItemInvertBitmap(): Bitmap? =
    textures.load("basic_interface/item_invert.bmp")
