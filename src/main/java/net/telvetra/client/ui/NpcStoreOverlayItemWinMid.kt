/*
 * Loads itemwin_mid.bmp through textures.loadCi and returns its nullable bitmap.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap

internal fun NpcStoreOverlay.loadItemWinMidBitmap(): Bitmap? =
    textures.loadCi("basic_interface/itemwin_mid.bmp")
