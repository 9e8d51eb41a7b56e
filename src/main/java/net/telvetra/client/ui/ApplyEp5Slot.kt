package net.telvetra.client.ui

import android.graphics.drawable.BitmapDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StorageOverlay.applyEp5Slot(textures: UiTextureLoader) {
    val bmp = withContext(Dispatchers.IO) { textures.load("basic_interface/itemwin_mid.bmp") }
    if (bmp != null) {
        withContext(Dispatchers.Main) {
            // Rebuild after swapping so slots already shown get the new background.
            ep5SlotBg = BitmapDrawable(resources, bmp)
            rebuild()
        }
    }
}
