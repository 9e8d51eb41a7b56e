/*
 * Computes the positions, sizes and colours of small spheres orbiting an owner point, using five
 * angular slots shared by three tiers of up to five spheres each. forEachSphere does the work and
 * passes each sphere to a callback, and spheres collects the same output into a list.
 * billboardScale turns a sphere's size into a scale for a bitmap sprite, and fadeAlpha gives a
 * fade-in value that rises from 0.4 to 1.
 */
package net.telvetra.client.render

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Orbiting pixel spheres around an owner position, up to 15 in three rings of 5 slots.
 */
object SpiritSphereFx {
    /**
     * The angle in degrees advances by nowMs / 36, so one full turn takes 12960 ms.
     */
    private const val ROTATE_DIV = 36.0
    private const val SLOTS = 5
    private const val ORBIT_RADIUS = 5f
    /** Subtracted from the owner's Y to get the orbit height. */
    private const val LIFT = 20f
    private const val SPRITE_PX = 0.21428573f

    data class Sphere(
        val x: Float,
        val y: Float,
        val z: Float,
        /** Particle scale of the sphere. */
        val uSize: Float,
        val r: Float,
        val g: Float,
        val b: Float,
        val a: Float,
    )

    fun forEachSphere(
        ownerX: Float,
        ownerY: Float,
        ownerZ: Float,
        num: Int,
        nowMs: Long,
        alpha: Float,
        isCoin: Boolean = false,
        emit: (x: Float, y: Float, z: Float, uSize: Float, r: Float, g: Float, b: Float, a: Float) -> Unit,
    ) {
        if (num <= 0) return
        /**
         * Clamped so that every alpha passed to the callback stays within 0..1.
         */
        val a = alpha.coerceIn(0f, 1f)
        val t = nowMs.toDouble()
        val baseY = ownerY - LIFT

        /**
         * Counts above 15 are capped. Index x uses slot x % 5, so x, x+5 and x+10 share one
         * position and differ only in size and alpha.
         */
        for (x in min(num, 15) downTo 1) {
            // For example, x = 7 gives slot 2, which is 144 degrees before the time-based rotation
            // is subtracted.
            var angle = (x % SLOTS).toDouble() * 2.0 * PI / SLOTS.toDouble()
            angle -= t / ROTATE_DIV / 180.0 * PI

            // Cosine feeds z and sine feeds x, so angle 0 lies on the +Z side of the owner.
            val cz = (cos(angle) * ORBIT_RADIUS).toFloat()
            val cx = (sin(angle) * ORBIT_RADIUS).toFloat()
            val px = ownerX + cx
            val pz = ownerZ + cz

            if (x > 10) {
                if (isCoin) {
                    emit(px, baseY, pz, 0.30f, 1f, 0.9f, 0.4f, 0.2f * a)
                } else {
                    emit(px, baseY, pz, 0.55f, 0f, 0f, 1f, 0.2f * a)
                }
            } else if (x > 5) {
                if (isCoin) {
                    emit(px, baseY, pz, 0.20f, 1f, 0.9f, 0.4f, 0.4f * a)
                } else {
                    emit(px, baseY, pz, 0.35f, 0f, 0f, 1f, 0.6f * a)
                }
            } else {
                if (isCoin) {
                    emit(px, baseY, pz, 0.10f, 1f, 0.9f, 0.4f, 0.6f * a)
                } else {
                    emit(px, baseY, pz, 0.25f, 0f, 0f, 1f, 1f * a)
                }
            }

            // Each index from 1 to 5 also emits a smaller, brighter sphere 0.25 lower, so one call
            // emits at most 20 spheres.
            if (x <= 5) {
                if (isCoin) {
                    emit(px, baseY - 0.25f, pz, 0.05f, 1f, 1f, 0.7f, 1f * a)
                } else {
                    emit(px, baseY - 0.25f, pz, 0.15f, 0.8f, 0.8f, 1f, 1f * a)
                }
            }
        }
    }

    fun spheres(
        ownerX: Float,
        ownerY: Float,
        ownerZ: Float,
        num: Int,
        nowMs: Long,
        alpha: Float,
        isCoin: Boolean = false,
    ): List<Sphere> {
        if (num <= 0) return emptyList()
        // Twice the capped count covers the extra inner spheres.
        val out = ArrayList<Sphere>(min(num, 15) * 2)
        forEachSphere(ownerX, ownerY, ownerZ, num, nowMs, alpha, isCoin) { px, py, pz, uSize, r, g, b, a ->
            out.add(Sphere(px, py, pz, uSize, r, g, b, a))
        }
        return out
    }

    /**
     * Quad scale from particle uSize, relative to the bitmap's world-space width
     * ([bitmapWidth] pixels of [SPRITE_PX] each), clamped to 0.15..4.
     */
    fun billboardScale(uSize: Float, bitmapWidth: Int): Float {
        val worldPerThickness = bitmapWidth.coerceAtLeast(1) * SPRITE_PX
        // For example, bitmapWidth 14 gives a width of about 3.0, and uSize 0.25 then gives 0.25 *
        // 6.75 / 1.5 = 1.125.
        val radiusMatch = uSize * 5f * 1.35f / (worldPerThickness * 0.5f)
        return radiusMatch.coerceIn(0.15f, 4f)
    }

    /**
     * The value starts at 0.4 and reaches 1 after 480 ms. A nowMs earlier than startMs counts as
     * zero elapsed.
     */
    fun fadeAlpha(startMs: Long, nowMs: Long): Float = kotlin.math.min(1f, (nowMs - startMs).coerceAtLeast(0L) / 800f + 0.4f)
}
