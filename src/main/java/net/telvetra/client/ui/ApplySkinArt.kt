package net.telvetra.client.ui

import android.graphics.Bitmap

/**
 * Refreshes the title bar art and board background, and installs the reloaded
 * [itemInvertBmp] when one is given, reapplying highlights if any are active.
 */
internal suspend fun EquipmentOverlay.applySkinArt(invert: Bitmap?) {
    ep5TitleBar?.reloadArt()
    refreshBoardBackground()
    // A null invert leaves the current bitmap and load flag unchanged.
    invert?.let {
        itemInvertBmp         = it
        itemInvertLoadStarted = true
        if (highlightLoc != 0L) applyHighlights()
    }
}
