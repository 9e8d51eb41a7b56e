package net.telvetra.client.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

private fun StorageOverlay.applyReloadedSkinArt(
    grip: Bitmap?,
    slotBmp: Bitmap?,
    barBmp: Bitmap?,
    scale: Ep5UiScale,
    tabBmp: Bitmap?,
) {
    // Each null bitmap is skipped and keeps its current art.
    ep5TitleBar?.reloadArt()
    ep5CloseBtn?.reload()
    grip?.let { ep5ResizeGrip.setImageBitmap(it) }
    slotBmp?.let {
        ep5SlotBg = BitmapDrawable(resources, it)
    }
    // One bar bitmap feeds both the tab strip and the footer, with different scaled arguments.
    barBmp?.let {
        ep5TabBg.setSource(it, scale.px(3))
        ep5FooterBg.setSource(it, scale.px(27))
    }
    tabBmp?.let { ep5TabSprite.setImageBitmap(it) }
    ep5ScrollBar?.reloadArt(textures, scope)
    // Rebuild last so the slots use the new ep5SlotBg.
    rebuild()
}
