package net.telvetra.client.ui

import android.graphics.Bitmap

/**
 * This is the same file as the first grip load, fetched through reloadSkinUi.
 */
private fun StorageOverlay.reloadGripBitmap(): Bitmap? =
    textures.reloadSkinUi("btn_resize.bmp")
