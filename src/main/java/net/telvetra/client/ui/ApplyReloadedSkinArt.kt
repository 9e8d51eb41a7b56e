package net.telvetra.client.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View

/**
 * A null bitmap leaves the current art as it is.
 */
private suspend fun applyReloadedSkinArt(
    overlay: InventoryOverlay,
    grip: Bitmap?,
    slotBmp: Bitmap?,
    barBmp: Bitmap?,
    scale: Ep5UiScale,
    tabBmp: Bitmap?,
) {
    overlay.ep5TitleBar?.reloadArt()
    grip?.let { overlay.ep5ResizeGrip.setImageBitmap(it) }
    slotBmp?.let {
        overlay.ep5SlotBg =
            BitmapDrawable(
                overlay.context.resources,
                it,
            )
    }
    barBmp?.let {
        overlay.ep5TabBg.setSource(it, scale.px(3))
        overlay.ep5FooterBg.setSource(it, scale.px(20))
    }
    tabBmp?.let {
        overlay.ep5TabSprite.setImageBitmap(it)
    }
    overlay.ep5ScrollBar?.reloadArt(overlay.textures, overlay.scope)
    overlay.amountInput?.reloadSkinArt()
    overlay.refresh()
    // The scroll bar sync is skipped while hidden. When visible, it is posted so it runs after the
    // refresh above.
    if (overlay.visibility == View.VISIBLE) {
        overlay.post { overlay.syncEp5ScrollBar(overlay.ep5ContentRows) }
    }
}
