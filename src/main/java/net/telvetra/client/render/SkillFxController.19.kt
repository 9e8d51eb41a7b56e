package net.telvetra.client.render

import android.graphics.Bitmap

/**
 * Holds the effect state types. Projectile, ResurrectionRing and SightOrb are private, and
 * ResurrectionRingDecal is the only public type. A Projectile built without scale1 gets an end
 * scale equal to its start scale. A ResurrectionRing built without durationMs gets 3200 ms.
 */
class SkillFxController {

    // ---- Projectiles ----
    private data class Projectile(
        val id: Long,
        val bitmap: Bitmap,
        val x0: Float,
        val y0: Float,
        val z0: Float,
        val x1: Float,
        val y1: Float,
        val z1: Float,
        val rise0: Float,
        val rise1: Float,
        val startMs: Long,
        val durationMs: Long,
        val scale: Float,
        /** End scale; defaults to the start scale. */
        val scale1: Float = scale,
        val arcFactor: Float,
        val additive: Boolean,
        val fall: Boolean,
        val alpha: Float = 1f,
        /** Optional animation frames, advanced every [frameDelayMs]. */
        val frames: List<Bitmap>? = null,
        val frameDelayMs: Long = 80L,
        val retreat: Float = 0f,
        val arcWorld: Float = 0f,
        val faceTravel: Boolean = false,
        val fadeEnds: Boolean = false,
    )

    // ---- Resurrection rings ----
    private data class ResurrectionRing(
        val id: Long,
        val aid: Long,
        val startMs: Long,
        val durationMs: Long = 3200L,
    )

    /**
     * World-space ring decal drawn for a resurrection effect.
     */
    data class ResurrectionRingDecal(
        val id: Long,
        val x: Float,
        val y: Float,
        val z: Float,
        val size: Float,
        val alpha: Float,
        val bitmap: Bitmap,
    )

    // ---- Sight orbs ----
    private data class SightOrb(
        val id: Long,
        val aid: Long,
        val startMs: Long,
        val x: Float,
        val y: Float,
        val z: Float,
    )

}
