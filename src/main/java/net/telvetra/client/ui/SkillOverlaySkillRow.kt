package net.telvetra.client.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView

/** Sets the loaded icon if [icon] still belongs to [skillId]. */
internal fun bindSkillIcon(icon: ImageView, skillId: Int, bmp: Bitmap?) {
    // A tag mismatch means the icon now shows another skill, so this bitmap is dropped.
    if (icon.tag != skillId) return
    if (bmp != null) {
        icon.setImageBitmap(bmp)
        icon.setBackgroundColor(Color.TRANSPARENT)
    }
}
