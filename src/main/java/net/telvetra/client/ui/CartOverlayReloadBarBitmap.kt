package net.telvetra.client.ui

import android.graphics.Bitmap

/**
 * If this returns null and is passed as barBmp, applySkinArt leaves the footer unchanged.
 */
internal suspend fun CartOverlay.reloadBarBitmap(): Bitmap? =
        textures.reloadSkinUi("basic_interface/btnbar_mid2.bmp")
