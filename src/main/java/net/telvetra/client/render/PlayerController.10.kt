package net.telvetra.client.render

import android.graphics.Bitmap
import net.telvetra.client.sprite.AvatarRenderer

/**
 * Player billboard state; output is a Result with companions, shadow scale, alpha and RGB tint.
 */
class PlayerController {

    /**
     * Player cell, 0,0 until assigned; Frozen keeps a copy of this pair with a world position.
     */
    private var cellX: Float = 0f
    private var cellY: Float = 0f

    /** One companion sprite (actor id + billboard inputs). */
    data class CompanionBillboard(
        val id: Long,
        val x: Float,
        val y: Float,
        val z: Float,
        val bitmap: Bitmap?,
        val bodyFootPadPx: Float,
        val showShadow: Boolean,
        val risePx: Float = 0f,
        val shadowScale: Float = 1f,
    )

    /**
     * Fields are var so an entry can be updated in place; a new entry holds key -1, no strip or
     * bitmap, and a 120 ms delay.
     */
    private data class CompanionLast(
        var key: Long = -1L,
        var strip: AvatarRenderer.ActionStrip? = null,
        var delayMs: Float = 120f,
        var bitmap: Bitmap? = null,
        var footPadPx: Float = 0f,
    )

    /** A held cell and world position. */
    private class Frozen(val cellX: Float, val cellY: Float, val pos: FloatArray)

    /** Player billboard output with its companions, shadow scale, alpha and tint. */
    data class Result(
        val x: Float,
        val y: Float,
        val z: Float,
        val bitmap: Bitmap?,
        val showShadow: Boolean,
        val bodyFootPadPx: Float,
        /** Companion billboards (may be empty). */
        val companions: List<CompanionBillboard> = emptyList(),
        /** Shadow size multiplier (1 = full width). */
        val shadowScale: Float = 1f,
        val alpha: Float = 1f,
        val tintR: Float = 1f,
        val tintG: Float = 1f,
        val tintB: Float = 1f,
    )

    /** Source and destination tiles of a warp within the current map. */
    data class SameMapWarp(val srcX: Int, val srcY: Int, val destX: Int, val destY: Int)

}
