package net.telvetra.client.ui

import android.graphics.Bitmap
import kotlin.ranges.coerceIn

private suspend fun loadEp5TabSpriteBitmap(
    overlay: InventoryOverlay,
    tabIndex: Int,
    fresh: Boolean,
): Bitmap? {
    // The tab number is clamped to 1..3, so tabIndex 0 gives tab_itm_01 and tabIndex 5 gives
    // tab_itm_03.
    val name = "basic_interface/tab_itm_0${(tabIndex + 1).coerceIn(1, 3)}.bmp"
    return if (fresh) {
        overlay.textures.reloadSkinUi(name)
    } else {
        overlay.textures.load(name)
    }
}
