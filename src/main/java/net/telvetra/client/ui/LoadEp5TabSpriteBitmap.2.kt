package net.telvetra.client.ui

import android.graphics.Bitmap

private fun StorageOverlay.loadEp5TabSpriteBitmap(tabIndex: Int, fresh: Boolean): Bitmap? {
    // The tab number is clamped to 1..3, so tabIndex 5 loads tab_itm_03.
    val path = "basic_interface/tab_itm_0${(tabIndex + 1).coerceIn(1, 3)}.bmp"
    return if (fresh) textures.reloadSkinUi(path) else textures.load(path)
}
