package net.telvetra.client.render

import android.graphics.Bitmap

class SkillFxController {

    /** Spirit sphere count and the time they started. */
    private data class SpiritBallState(
        val num: Int,
        val startMs: Long,
    )

    /** Billboard sprite effect and its drawing options. */
    private data class SpriteFx(
        val id: Long,
        val aid: Long,
        val bitmap: Bitmap,
        val x: Float, val y: Float, val z: Float,
        val startMs: Long,
        val durationMs: Long,
        val risePx: Float,
        val riseExtra: Float,            // 向上額外偏移 px
        val scale: Float,
        val additive: Boolean = false,
        val offX: Float = 0f, val offZ: Float = 0f,
        val radialExtra: Float = 0f,
        val frames: List<Bitmap>? = null,
        val frameDelayMs: Long = 80L,
        val fade: Boolean = true,
        val fadeEnds: Boolean = false,
        val scalePulse: Boolean = true,
        val alphaMax: Float = 1f,        // 整體最大透明度
        val sparkle: Boolean = false,
        val sparkNumber: Int = 1,
        val drawOrder: Int = -2,         // sort key for drawing
        // Non-uniform scale values; NaN (default) means unset.
        val scaleY: Float = Float.NaN,
        val scaleEnd: Float = Float.NaN,
        val scaleYEnd: Float = Float.NaN,
        // Per-sprite color tint; 1,1,1 (default) leaves the color unchanged.
        val tintR: Float = 1f,
        val tintG: Float = 1f,
        val tintB: Float = 1f,
    )

    /** Venom dust position and the time of its last spawn. */
    private data class VenomDustUnit(
        val x: Float, val y: Float, val z: Float,
        @Volatile var lastSpawnMs: Long,
    )
}
