/*
 * Supplies an outline with only bottom corners rounded, because the rectangle starts radiusPx
 * above the view, putting the top curves outside.
 */
package net.telvetra.client.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

internal class SkillOverlayRoundBottomCorners(private val radiusPx: Float) : ViewOutlineProvider() {
    override fun getOutline(v: View, outline: Outline) {
        val dy = radiusPx
        outline.setRoundRect(0, -dy.toInt(), v.width, v.height, radiusPx)
    }
}
