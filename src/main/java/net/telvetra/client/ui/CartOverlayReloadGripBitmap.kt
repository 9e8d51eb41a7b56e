package net.telvetra.client.ui

import android.graphics.Bitmap

/**
 * The same file applyEp5Chrome loads with loadCi, fetched here through reloadSkinUi.
 */
internal suspend fun CartOverlay.reloadGripBitmap(): Bitmap? =
        textures.reloadSkinUi("btn_resize.bmp")
