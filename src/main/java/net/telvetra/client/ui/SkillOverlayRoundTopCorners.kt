/*
 * Supplies an outline with only top corners rounded, because the rectangle extends radiusPx below
 * the view, putting the bottom curves outside.
 */
package net.telvetra.client.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

internal class SkillOverlayRoundTopCorners(private val radiusPx: Float) : ViewOutlineProvider() {
    override fun getOutline(v: View, outline: Outline) {
        val extend = radiusPx.toInt()
        outline.setRoundRect(0, 0, v.width, v.height + extend, radiusPx)
    }
}
