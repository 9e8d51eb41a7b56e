/*
 * Sets the bitmap only while the view's tag still equals skillId; null or stale loads change
 * nothing.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView

internal fun applySkillBitmap(icon: ImageView, skillId: Int, bmp: Bitmap?) {
  if (icon.tag != skillId) return
  bmp?.let {
    icon.setImageBitmap(it)
    icon.setBackgroundColor(Color.TRANSPARENT)
  }
}
