package net.telvetra.client.ui

import android.graphics.Bitmap

/**
 * This is the same name that loadChromeGripBitmap passes to loadCi.
 */
private suspend fun reloadSkinGripBitmap(overlay: InventoryOverlay): Bitmap? =
    overlay.textures.reloadSkinUi("btn_resize.bmp")
