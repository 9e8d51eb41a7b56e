package net.telvetra.client.ui

import android.graphics.Bitmap

/** Reloads `item_invert.bmp` through the texture cache's skin UI reload. */
internal suspend fun EquipmentOverlay.reloadItemInvertBitmap(): Bitmap? =
    textures.reloadSkinUi("basic_interface/item_invert.bmp")
