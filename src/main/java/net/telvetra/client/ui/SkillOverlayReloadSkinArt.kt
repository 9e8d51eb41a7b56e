/*
 * Pushes freshly loaded skin colors and bitmaps into the skill overlay's existing widgets, then
 * refreshes the overlay.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap
import android.view.View

/** Apply new skin art after [net.telvetra.client.ui.SkillOverlay.textures] was reloaded. */
internal fun SkillOverlay.applySkinArt(
    colors: Ep5SkinColors.SkillSelection,
    grip: Bitmap?,
    footerBar: Bitmap?,
    scale: Ep5UiScale,
) {
    skillSelectColors = colors
    ep5TitleBar?.reloadArt()
    ep5UseBtn?.reload()
    ep5CloseBtn?.reload()
    ep5ApplyBtn?.reload()
    ep5ResetBtn?.reload()
    // A null bitmap keeps the current image instead of clearing it.
    if (grip != null) {
        ep5ResizeGrip.setImageBitmap(grip)
    }
    if (footerBar != null) {
        ep5FooterBg.setSource(footerBar, scale.px(27))
    }
    ep5ScrollBar?.reloadArt(textures, scope)
    refresh()
    // Scroll bar sync is deferred with post and only happens while shown.
    if (visibility == View.VISIBLE) {
        post { syncEp5ScrollBar() }
    }
}
