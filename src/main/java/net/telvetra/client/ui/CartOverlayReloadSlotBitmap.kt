package net.telvetra.client.ui

import android.graphics.Bitmap

/**
 * The same path applyEp5Slot loads, fetched again through reloadSkinUi.
 */
internal suspend fun CartOverlay.reloadSlotBitmap(): Bitmap? =
        textures.reloadSkinUi("basic_interface/itemwin_mid.bmp")
