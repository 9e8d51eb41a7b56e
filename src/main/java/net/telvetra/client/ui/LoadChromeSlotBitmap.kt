package net.telvetra.client.ui

import android.graphics.Bitmap

/**
 * This is the same file that reloadSkinSlotBitmap fetches through reloadSkinUi.
 */
private suspend fun loadChromeSlotBitmap(textures: UiTextureLoader): Bitmap? =
    textures.load("basic_interface/itemwin_mid.bmp")
