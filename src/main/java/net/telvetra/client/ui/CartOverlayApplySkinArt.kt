package net.telvetra.client.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

internal suspend fun CartOverlay.applySkinArt(
        overlay: CartOverlay,
        grip: Bitmap?,
        slotBmp: Bitmap?,
        barBmp: Bitmap?,
        scale: Ep5UiScale,
    ) {
        // Touches views directly, so this must be called on the main thread. Each null bitmap
        // leaves that element's current art in place.
        overlay.ep5TitleBar?.reloadArt()
        if (grip != null) overlay.ep5ResizeGrip.setImageBitmap(grip)
        if (slotBmp != null) {
            overlay.ep5SlotBg = BitmapDrawable(overlay.resources, slotBmp)
            overlay.rebuild()
        }
        if (barBmp != null) {
            overlay.ep5FooterBg.setSource(barBmp, scale.px(27))
        }
    }
