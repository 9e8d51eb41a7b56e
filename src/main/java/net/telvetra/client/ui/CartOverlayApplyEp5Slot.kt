package net.telvetra.client.ui

import android.graphics.drawable.BitmapDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CartOverlay.applyEp5Slot(textures: UiTextureLoader, overlay: CartOverlay) {
        val bmp = withContext(Dispatchers.IO) {
            textures.load("basic_interface/itemwin_mid.bmp")
        }
        // A null bitmap keeps the old slot background. Rebuild runs after the assignment so the
        // slots pick up the new one.
        if (bmp != null) withContext(Dispatchers.Main) {
            overlay.ep5SlotBg = BitmapDrawable(overlay.resources, bmp)
            overlay.rebuild()
        }
    }
