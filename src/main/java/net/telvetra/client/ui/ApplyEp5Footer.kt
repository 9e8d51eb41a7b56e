package net.telvetra.client.ui

import android.graphics.Bitmap
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.ranges.coerceAtLeast

/**
 * Applies bg_down.bmp as the footer background: scaled with ep5Scale (no filtering),
 * tiled horizontally and clamped vertically, with the bar height set to the scaled bitmap height.
 */
internal fun NavigationOverlay.applyEp5Footer(bmp: Bitmap, downBar: ImageView) {
    // Both sizes are floored at 1 because createScaledBitmap rejects zero width or height.
    val w = ep5Scale.px(bmp.width).coerceAtLeast(1)
    val h = ep5Scale.px(bmp.height).coerceAtLeast(1)
    val scaled = Bitmap.createScaledBitmap(bmp, w, h, false)
    val drawable = BitmapDrawable(resources, scaled)
    drawable.tileModeX = Shader.TileMode.REPEAT
    drawable.tileModeY = Shader.TileMode.CLAMP
    drawable.setAntiAlias(false)
    drawable.isFilterBitmap = false
    downBar.background = drawable
    (downBar.layoutParams as? LinearLayout.LayoutParams)?.height = ep5Scale.px(bmp.height).coerceAtLeast(1)
    // Needed so the changed height is measured again.
    downBar.requestLayout()
}
