package net.telvetra.client.ui

import android.graphics.Bitmap

/**
 * Loads the active board background. Falls back to `equipwin_bg.bmp` if the
 * given path can't be loaded. Returns null only if both fail.
 */
internal suspend fun EquipmentOverlay.loadBoardBackground(path: String): Bitmap? =
    run {
        val primary = textures.load(path)
        // The fallback loads only when the given path yields null.
        primary ?: textures.load("basic_interface/equipwin_bg.bmp")
    }
