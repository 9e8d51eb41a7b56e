/*
 * Loads btn_resize.bmp through textures.loadCi; the bitmap may be null.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap

internal fun NpcStoreOverlay.loadResizeBitmap(): Bitmap? =
    textures.loadCi("btn_resize.bmp")
